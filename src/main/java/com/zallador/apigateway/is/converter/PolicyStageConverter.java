/*
 * Serializes PolicyEnforcementStage models into pipeline documents under "stages". Each stage is
 * turned into a JSON string by Jackson and then into IData by the base class. Pipeline-to-model
 * conversion is not implemented, and convertToObject returns null.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.policy.template.PolicyEnforcementStage;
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

public class PolicyStageConverter extends AbstractConverter {

	public static final String BEAN_NAME = "policyStageConverter";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyStageConverter.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	/**
	 * Always returns null; no stage model is built from pipeline input.
	 */
	@Override
	public Object convertToObject(IDataCursor policyActionCursor) throws BadRequestException {
		return null;
	}

	/**
	 * Convert input PolicyEnforcementStage to Idata document
	 */
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		// A null stage leaves the pipeline unchanged, with no "stages" key written.
		if (object == null) {
			return;
		}

		PolicyEnforcementStage stage = (PolicyEnforcementStage) object;
		ObjectMapper mapper = new ObjectMapper();
		String responsePayload = null;

		try {
			// Convert pojo to json string
			responsePayload = mapper.writeValueAsString(stage);
			IData responseIData = jsonStringToDocument(responsePayload);
			// A single stage is stored as one IData under "stages", while convertToIDataArray
			// stores an IData[] under that key. Consumers must therefore handle both types.
			IDataUtil.put(pipelineCursor, "stages", responseIData);
		} catch (JsonGenerationException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", responsePayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (JsonMappingException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", responsePayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		} catch (IOException e) {
			LocalizedMessage msg = new LocalizedMessage("0002.0001",
					new Object[] { "", responsePayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().error("0002.9999", msg.getMessage());
			throw new BadRequestException(e);
		}
	}

	/**
	 * Convert input PolicyEnforcementStage array to Idata document
	 * 
	 * @throws JsonMappingException
	 * @throws JsonGenerationException
	 */
	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		// The objects argument must be non-null, or the for-each throws. An empty array gives an
		// empty IData[]. Serialization errors propagate without the logging and wrapping done for
		// a single stage.
		List<IData> stagesIData = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();

		for (Object object : objects) {
			PolicyEnforcementStage stage = (PolicyEnforcementStage) object;
			// Convert pojo to json string
			String responsePayload = mapper.writeValueAsString(stage);
			IData responseIData = jsonStringToDocument(responsePayload);
			stagesIData.add(responseIData);
		}
		IDataUtil.put(pipelineCursor, "stages", stagesIData.toArray(new IData[stagesIData.size()]));
	}

}
