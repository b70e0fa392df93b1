/*
 * Works as a FreeMarker template method that converts the application payload in the first
 * argument to a Map. It drops ownerType and, for payloads holding applicationID, primaryNode, then
 * returns the map as a JSON string.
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
 * Removes the ownerType and primaryNode properties from an Application.
 */
public class Application1012to1011Transformation implements TemplateMethodModelEx {

	/** The logger. */
	private static Logger logger = Logger.getLogger(Application1012to1011Transformation.class);

	/* (non-Javadoc)
	 * @see freemarker.template.TemplateMethodModelEx#exec(java.util.List)
	 */
	@Override
	public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
		logger.debug("Application1012to1011Transformation migration started");

		try {
			ObjectMapper mapper = AssetTransformationUtils.getMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
			// Expects at least one argument, with the payload adapter at index 0; a null adapter
			// leaves applicationMap null, which Jackson serializes as the text null.
			DefaultMapAdapter jsonPayload = (DefaultMapAdapter) arguments.get(0);
			Map applicationMap = null;
			if(jsonPayload != null) {
				applicationMap = mapper.convertValue(jsonPayload.getWrappedObject(), Map.class);
				// ownerType is removed from every payload, so
				// {"name":"a","ownerType":"x","primaryNode":"n"} becomes
				// {"name":"a","primaryNode":"n"}; adding applicationID to that payload also drops
				// primaryNode.
				applicationMap.remove("ownerType");
			}
			// Remove primaryNode only when the payload carries an applicationID
			if(applicationMap != null && applicationMap.containsKey("applicationID")) {
				applicationMap.remove("primaryNode");
			}

			return mapper.writeValueAsString(applicationMap);
		} catch (JsonProcessingException e) {
			logger.debug(e.getMessage(), e);
			throw new TemplateModelException("Error while converting application into JSON");
		}
	}
}
