/*
 * Template method that takes an access profile back to the 10.11 shape by stripping its team
 * approval settings. It converts the first argument's wrapped object to a map, removes
 * teamApprovers and includeTeamAdminsAsApprovers, and serializes the rest to JSON with null fields
 * kept. A missing payload and serialization failures become TemplateModelException.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Transformation from 10.12 to 10.11 for AccessProfile
 * Removes teamApprovers and includeTeamAdminsAsApprovers fields from access profile 
 */
public class AccessProfile1012to1011Transformation  implements TemplateMethodModelEx {

	private static Logger logger = Logger.getLogger(AccessProfile1012to1011Transformation.class);

	@SuppressWarnings("rawtypes")
	@Override
	public Object exec(List arguments) throws TemplateModelException {

		logger.debug("AccessProfile1012to1011Transformation migration started");

		try {

			ObjectMapper mapper = AssetTransformationUtils.getMapper();
			//By default null values are not included as part of json serialization. overriding this
			mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);

			// The first template argument must be a map adapter; any other model type fails this
			// cast with ClassCastException, which the catch below does not handle.
			DefaultMapAdapter jsonPayload = (DefaultMapAdapter) arguments.get(0);

			Map accessProfileMap = null;

			if(jsonPayload == null) {
				throw new TemplateModelException("Error while converting access profile into JSON");
			}

			if(jsonPayload != null) {
				accessProfileMap = mapper.convertValue(jsonPayload.getWrappedObject(), Map.class);
			}

			if(accessProfileMap == null) {
				throw new TemplateModelException("Error while converting access profile into JSON");
			}

			//Removing teamApprovers and includeTeamAdminsAsApprovers fields from mapAdapter
			accessProfileMap.remove("teamApprovers");
			accessProfileMap.remove("includeTeamAdminsAsApprovers");

			// Returns a JSON string, not a map, so the template emits the serialized profile,
			// null-valued fields included.
			return mapper.writeValueAsString(accessProfileMap);

		} catch (JsonProcessingException e) {
			logger.debug(e.getMessage(),e);
			throw new TemplateModelException("Error while converting access profile into JSON");
		}
	}
}
