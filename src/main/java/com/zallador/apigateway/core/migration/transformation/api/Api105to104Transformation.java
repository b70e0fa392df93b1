/*
 * Serves as a FreeMarker template method that turns a JSON payload wrapped in a DefaultMapAdapter
 * into a Map, strips gateway endpoint data from its apiResponse, and returns the map as a JSON
 * string. exec does the argument checks and accepts apiResponse as either one object or an array.
 * It passes each response map to transformApiResponse, which edits that map in place before the
 * whole map is serialized.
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

public class Api105to104Transformation implements TemplateMethodModelEx {
	
	/** The logger. */
	private static Logger logger = Logger.getLogger(Api105to104Transformation.class);
	
	/* (non-Javadoc)
	 * @see freemarker.template.TemplateMethodModelEx#exec(java.util.List)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
		logger.debug("Api105to104Transformation migration started");
		if (CollectionUtils.eitherNullOrEmpty(arguments)) {
			logger.debug("arguments is either null or empty");
			// Returns an empty JSON object instead of failing when there is nothing to transform.
			return "{}";
		}
		try {
			DefaultMapAdapter jsonPayload = (DefaultMapAdapter) arguments.get(0);
			if(jsonPayload == null){
				logger.debug("jsonPayload is null");
				return "{}";
			}
			ObjectMapper mapper = AssetTransformationUtils.getMapper();
			// ALWAYS keeps entries whose value is null in the output, so null fields in the
			// payload survive the round trip.
			mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
			Map apiMap = mapper.convertValue(jsonPayload.getWrappedObject(), Map.class);
			// Example: {"apiResponse":[{"gatewayEndPointList":[],"api":{"gatewayEndpoints":[]}}]}
			// takes the List branch and comes out as {"apiResponse":[{"api":{}}]}; an apiResponse
			// of any other type is written back as is.
			if(apiMap != null && apiMap.get("apiResponse") != null){
				if(apiMap.get("apiResponse") instanceof Map){
					transformApiResponse((Map)apiMap.get("apiResponse"));
				} else if(apiMap.get("apiResponse") instanceof List){
					for(Map apiResponseMap : (List<Map>)apiMap.get("apiResponse")){
						transformApiResponse(apiResponseMap);
					}
				}
			}
			return mapper.writeValueAsString(apiMap);
		} catch (JsonProcessingException e) {
			logger.debug(e.getMessage(), e);
			throw new TemplateModelException("Error while api transformation");
		} catch (RuntimeException e){
			logger.debug(e.getMessage(), e);
			throw new TemplateModelException("Error while api transformation");
		}
	}
	
	/**
	 * Removes gatewayEndPointList from the api response and gatewayEndpoints from its api object.
	 *
	 * @param apiResponseMap the api response map
	 */
	@SuppressWarnings("unchecked")
	private void transformApiResponse(Map apiResponseMap){
		apiResponseMap.remove("gatewayEndPointList");
		// A response without an api entry only loses gatewayEndPointList; an api value that is not
		// a map fails the cast below.
		if(apiResponseMap.get("api") != null){
			Map apiResponseApiMap = (Map)apiResponseMap.get("api");
			apiResponseApiMap.remove("gatewayEndpoints");
		}
	}
}
