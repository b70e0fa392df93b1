/*
 * Provides a FreeMarker template method that turns the application payload in its first argument
 * into a Map. It removes shell and primaryNode when the map holds applicationID and returns the
 * map as a JSON string. Only JSON serialization failures are converted to TemplateModelException.
 */
package com.zallador.apigateway.core.migration.transformation.application;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.migration.transformation.AssetTransformationUtils;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Removing the details of shell and primaryNode properties under Application.
 */
public class Application107to105Transformation implements TemplateMethodModelEx {

	/** The logger. */
	private static Logger logger = Logger.getLogger(Application107to105Transformation.class);

	/*
	 * (non-Javadoc)
	 * @see freemarker.template.TemplateMethodModelEx#exec(java.util.List)
	 */
	@Override
	public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
		logger.debug("Application107to105Transformation migration started");

		try {
			ObjectMapper mapper = AssetTransformationUtils.getMapper();
			// ALWAYS keeps null-valued fields in the written JSON.
			mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
			// The payload adapter must be at index 0; a null adapter leaves applicationMap null,
			// and the result is the JSON text null.
			DefaultMapAdapter jsonPayload = (DefaultMapAdapter) arguments.get(0);
			Map applicationMap = null;
			if(jsonPayload != null) {
				applicationMap = mapper.convertValue(jsonPayload.getWrappedObject(), Map.class);
			}
			// Remove shell and primaryNode only when the payload carries an applicationID
			if(applicationMap != null && applicationMap.containsKey("applicationID")) {
				// Example: {"applicationID":"a1","shell":{},"primaryNode":"n","name":"b"} becomes
				// {"applicationID":"a1","name":"b"}; without applicationID both fields stay.
				applicationMap.remove("shell");
				applicationMap.remove("primaryNode");
			}
			return mapper.writeValueAsString(applicationMap);
		} catch (JsonProcessingException e) {
			logger.debug(e.getMessage(), e);
			throw new TemplateModelException("Error while converting application into JSON");
		}
	}
}
