/*
 * Turns a policy action between the Integration Server pipeline form (IData) and the PolicyAction
 * model, going through a JSON string in both directions. On input, the "policyAction" document is
 * flattened to JSON by the base class and read by Jackson. Only for ids "globalipdos" and "ipdos",
 * its parameters are passed through the base class's sanitizePolicyAction with "escape" on input
 * and "unescape" on output. Output serializes the model to JSON and stores the resulting document
 * back under the same "policyAction" key. JSON and other failures are logged with message
 * "0002.0001" from LOG_RES's bundle and rethrown as BadRequestException.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This Converter class is used to convert the JSON data to equivalent IData and
 * also IData to equivalent JSON Converts the JSON to POJO
 * PolicyActionPayload<->IData <-> PolicyAction
 */
public class PolicyActionConverter extends AbstractConverter {

	/**
	 * Bean name for this converter; it must stay distinct from the names used by the sibling
	 * converters.
	 */
	public static final String BEAN_NAME = "policyActionConverter";

	/**
	 * Shared by all methods for the logger and the resource bundle that supplies the text for
	 * "0002.0001".
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyActionConverter.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	@Override
	public Object convertToObject(IDataCursor policyActionCursor) throws BadRequestException {
		String policyActionPayload = null;
		PolicyAction policyAction = null;
		// Reads the nested document under "policyAction"; this is null when the key is absent,
		// which the check below turns into a BadRequestException.
		IData policyActionDocument = IDataUtil.getIData(policyActionCursor, "policyAction");

		try {
			if (policyActionDocument == null) {
				// Message arguments are all empty because no payload exists yet at this point.
				LocalizedMessage msg = new LocalizedMessage("0002.0001",
						new Object[] { "", "", "" }, LOG_RES.bundleName(), getClass().getClassLoader());
				LOG_RES.logger().errorString(msg);
				throw new BadRequestException(msg.getMessage());
			}

			// The payload is kept outside the try's inner scope so the catch blocks can put it in
			// their messages; it is still null there if this conversion itself throws.
			policyActionPayload = documentToJsonString(policyActionDocument);
			LOG_RES.logger().traceString(
					"Processing the policy action create/update request for the payload" + policyActionPayload);
			ObjectMapper mapper = new ObjectMapper();

			// Convert JSON string policy action payload to PolicyAction pojo
			policyAction = mapper.readValue(policyActionPayload, PolicyAction.class);
			
			String policyActionId = policyAction.getId();

			// Calling equals on the literal keeps a null id from throwing; any other id skips the
			// escape step entirely.
			if ("globalipdos".equals(policyActionId)
					|| "ipdos".equals(policyActionId)) {
				sanitizePolicyAction(policyAction.getParameters(), "escape");
			}
			return policyAction;
		} catch (BadRequestException e) {
			// Rethrown unchanged so the catch (Exception) below does not wrap it a second time.
			throw e;
		} catch (JsonParseException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyActionPayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (JsonMappingException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyActionPayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (IOException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyActionPayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (Exception e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyActionPayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		}
	}

	/**
	 * Convert input PolicyAction to Idata document
	 */
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		// A null model leaves the pipeline untouched, so no "policyAction" key is written.
		if (object == null) {
			return;
		}

		PolicyAction policyAction = (PolicyAction) object;
		String policyActionId = policyAction.getId();

		// This mirrors the escape in convertToObject and runs before writeValueAsString, so the
		// JSON is produced after the unescape step.
		if ("globalipdos".equals(policyActionId)
				|| "ipdos".equals(policyActionId)) {
			sanitizePolicyAction(policyAction.getParameters(), "unescape");
		}

		ObjectMapper mapper = new ObjectMapper();
		String policyActionResponsePayload = null;
		try {
			// Convert pojo to json string
			policyActionResponsePayload = mapper.writeValueAsString(policyAction);
			IData policyActionIData = jsonStringToDocument(policyActionResponsePayload);
			// Writes under the same key the input side reads, replacing any value already in the
			// pipeline.
			IDataUtil.put(pipelineCursor, "policyAction", policyActionIData);
		} catch (JsonGenerationException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyActionResponsePayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (JsonMappingException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyActionResponsePayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (IOException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", policyActionResponsePayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		}
	}

	/**
	 * Convert input PolicyAction array to Idata document
	 * 
	 * @throws JsonMappingException
	 * @throws JsonGenerationException
	 */
	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		// The objects argument must not be null, or the for-each throws. An empty array stores an
		// empty IData[] under "policyAction". Unlike convertToIData, Jackson errors here propagate
		// unwrapped.
		List<IData> policyActionsIData = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();

		for (Object object : objects) {
			PolicyAction policyAction = (PolicyAction) object;
			// A null element skips the id check and is still serialized.
			if (policyAction != null && ("globalipdos".equals(policyAction.getId())
					|| "ipdos".equals(policyAction.getId()))) {
				sanitizePolicyAction(policyAction.getParameters(), "unescape");
			}
			// Convert pojo to json string
			String policyActionResponsePayload = mapper.writeValueAsString(policyAction);
			IData policyActionIData = jsonStringToDocument(policyActionResponsePayload);
			policyActionsIData.add(policyActionIData);
		}
		IDataUtil.put(pipelineCursor, "policyAction",
				policyActionsIData.toArray(new IData[policyActionsIData.size()]));
	}

}
