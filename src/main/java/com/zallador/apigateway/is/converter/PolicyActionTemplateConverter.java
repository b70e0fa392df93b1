/*
 * Serializes PolicyActionTemplate models into pipeline documents under "policyActionTemplates",
 * converting each model to a JSON string with Jackson and then to IData through the base class.
 * Only the outbound direction is implemented; convertToObject returns null.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;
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

public class PolicyActionTemplateConverter extends AbstractConverter {

	public static final String BEAN_NAME = "policyActionTemplateConverter";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyActionTemplateConverter.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	/**
	 * Always returns null: this converter offers no path from pipeline data back to a template.
	 */
	@Override
	public Object convertToObject(IDataCursor policyActionCursor) throws BadRequestException {
		return null;
	}

	/**
	 * Convert input PolicyActionTemplate to Idata document
	 */
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		// With a null model, nothing is written to the pipeline.
		if (object == null) {
			return;
		}

		PolicyActionTemplate policyActionTemplate = (PolicyActionTemplate) object;
		ObjectMapper mapper = new ObjectMapper();
		String responsePayload = null;

		try {
			// Convert pojo to json string
			responsePayload = mapper.writeValueAsString(policyActionTemplate);
			IData responseIData = jsonStringToDocument(responsePayload);
			// The single form stores one IData under "policyActionTemplates", while
			// convertToIDataArray uses the same key for an IData[]. Readers must therefore check
			// which type is present.
			IDataUtil.put(pipelineCursor, "policyActionTemplates", responseIData);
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
	 * Convert input PolicyActionTemplate array to Idata document
	 * 
	 * @throws JsonMappingException
	 * @throws JsonGenerationException
	 */
	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		// The objects argument must be non-null. An empty array yields an empty IData[].
		// Serialization errors are thrown as is, without the logging done in convertToIData.
		List<IData> templatesIData = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();

		for (Object object : objects) {
			PolicyActionTemplate policyActionTemplate = (PolicyActionTemplate) object;
			// Convert pojo to json string
			String responsePayload = mapper.writeValueAsString(policyActionTemplate);
			IData responseIData = jsonStringToDocument(responsePayload);
			templatesIData.add(responseIData);
		}
		IDataUtil.put(pipelineCursor, "policyActionTemplates",
				templatesIData.toArray(new IData[templatesIData.size()]));
	}

}
