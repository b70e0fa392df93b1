/*
 * Acts as a FreeMarker template method that converts a DefaultMapAdapter payload to a Map, deletes
 * tracingEnabled from the api object of each apiResponse entry, and returns the map as a JSON
 * string. exec validates the arguments and treats apiResponse as either a single map or a list of
 * maps, delegating each one to removeTracingEnabled. JSON serialization errors are rethrown as
 * TemplateModelException.
 */
package com.zallador.apigateway.core.migration.transformation.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.migration.transformation.AssetTransformationUtils;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Removing the details of tracingEnabled properties under API. This transformation is useful during import operation.
 */
public class Api107to105Transformation implements TemplateMethodModelEx {

	/** The logger. */
	private static Logger logger = Logger.getLogger(Api107to105Transformation.class);

	@SuppressWarnings("unchecked")
	@Override
	public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
		logger.debug("Api107to105Transformation migration started");
		if (CollectionUtils.eitherNullOrEmpty(arguments)) {
			logger.debug("arguments is either null or empty");
			// Missing input yields an empty string here, not an empty JSON object.
			return "";
		}

		try {
			DefaultMapAdapter jsonPayload = (DefaultMapAdapter) arguments.get(0);
			if(jsonPayload == null){
				logger.debug("jsonPayload is null");
				return "";
			}
			ObjectMapper mapper = AssetTransformationUtils.getMapper();
			// ALWAYS makes null-valued entries appear in the output JSON instead of being dropped.
			mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
			Map rootMap = mapper.convertValue(jsonPayload.getWrappedObject(), Map.class);
			if(rootMap == null){
				logger.debug("rootMap is null");
				return "";
			}
			Object apiResponseMap = rootMap.get("apiResponse");
			if(apiResponseMap == null){
				// A payload without apiResponse is re-serialized unchanged.
				return mapper.writeValueAsString(rootMap);
			}
			// Example: {"apiResponse":{"api":{"name":"x","tracingEnabled":true}}} becomes
			// {"apiResponse":{"api":{"name":"x"}}}; an apiResponse that is neither a map nor a
			// list is written back untouched.
			if( apiResponseMap instanceof  Map){
				removeTracingEnabled((Map)apiResponseMap);
			} else if( apiResponseMap instanceof  List){
				for(Map item : ((List<Map>) apiResponseMap)){
					removeTracingEnabled(item);
				}
			}
			return mapper.writeValueAsString(rootMap);
		} catch (JsonProcessingException e) {
			logger.debug(e.getMessage(), e);
			throw new TemplateModelException("Error while api transformation");
		}
	}

	/**
	 * Remove tracingEnabled property under API object.
	 */
	@SuppressWarnings("unchecked")
	private void removeTracingEnabled(Map apiResponse){
		// Null list entries and responses lacking an api entry are skipped.
		if(apiResponse != null && apiResponse.get("api") != null){
			Map apiMap = (Map) apiResponse.get("api");
			apiMap.remove("tracingEnabled");
		}
	}
}
