/*
 * Adjusts an alias payload passed as a FreeMarker method argument and returns it as JSON. exec
 * first checks that the wrapped object is a map with a "type". Only for the auth server alias with
 * id "local" does it remove "enforcePKCE" from the token generator configuration, editing the
 * wrapped map in place so that the serialized result reflects the change. Payloads without a type
 * are returned serialized but untouched.
 */
package com.zallador.apigateway.core.migration.transformation.alias;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Alias1011to107Transformation implements TemplateMethodModelEx {

	private static Logger logger = Logger.getLogger(Alias1011to107Transformation.class);

	/**
	 * A fresh mapper is assigned to this field on every exec call, so settings from one call do
	 * not carry into the next.
	 */
	ObjectMapper mapper;
	
	@SuppressWarnings({ "rawtypes" })
	@Override
	public Object exec(List args) throws TemplateModelException {
		
		logger.debug("Alias1011to107Transformation migration started");
		if (CollectionUtils.eitherNullOrEmpty(args)) {
			logger.debug("arguments is either null or empty");
			return "{}";
		}
		
		try {
			mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);  
			mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
			DefaultMapAdapter jsonPayload = (DefaultMapAdapter) args.get(0);
			
			logger.debug("Alias1011to107Transformation input payload : " + mapper.writeValueAsString(jsonPayload.getWrappedObject()));
			
			// check if payload is valid alias
			if(!isValidAlias(jsonPayload)) {
				logger.debug("Alias1011to107Transformation not a valid alias payload");
				// Payloads that fail the alias check are still serialized and returned rather than
				// rejected.
				return mapper.writeValueAsString(jsonPayload.getWrappedObject());
			}
			
			if(isLocalAuthServer(jsonPayload)) {
				transformLocalAuthServerAlias(jsonPayload);
			}
			
			logger.debug("Alias1011to107Transformation transformed payload : " + mapper.writeValueAsString(jsonPayload.getWrappedObject()));
			
			return mapper.writeValueAsString(jsonPayload.getWrappedObject());
			
		} catch (Exception e) {
			logger.error("Alias1011to107Transformation : error " + e.getMessage());
			logger.debug(e.getStackTrace());
			// Any failure during serialization or transformation is logged and rethrown as a
			// template error that carries the cause.
			throw new TemplateModelException(e);
		}
		
	}

	@SuppressWarnings("rawtypes")
	private boolean isValidAlias(DefaultMapAdapter jsonPayload) {
		try {
			Map aliasMap = (Map)jsonPayload.getWrappedObject(); 
			if(aliasMap.get("type") == null) {
				return false;
			}
		}
		catch (Exception e) {
			logger.debug(e.getStackTrace());
			logger.error(e.getMessage());
			return false;
		}
		return true;
	}

	@SuppressWarnings("rawtypes")
	private boolean isLocalAuthServer(DefaultMapAdapter jsonPayload) throws Exception {
		Map aliasMap = (Map)jsonPayload.getWrappedObject();
		// Both values are compared with equals, so matching is case-sensitive: an id of "Local" is
		// not treated as the local auth server.
		if((aliasMap.get("type") != null && aliasMap.get("type").equals("authServerAlias")) && (aliasMap.get("id")!=null && aliasMap.get("id").equals("local"))) {
			return true;
		}
		return false;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void transformLocalAuthServerAlias(DefaultMapAdapter jsonPayload) throws Exception {

		logger.debug("Alias1011to107Transformation transforming local auth server");
		Map authServerAliasMap = (Map)jsonPayload.getWrappedObject();
		
		// A missing tokenGeneratorConfig leaves the payload unchanged, and removing an absent
		// enforcePKCE key changes nothing either.
		Map tokenGeneratorConfigMap = (Map)authServerAliasMap.get("tokenGeneratorConfig");
		if(tokenGeneratorConfigMap != null) {
			tokenGeneratorConfigMap.remove("enforcePKCE");
			logger.debug("Alias1011to107Transformation removed enforcePKCE in tokenGeneratorConfig");
		}
	}

}
