/*
 * Strips the "teams" entry from a JSON payload passed in as a FreeMarker method argument and
 * returns the result as a JSON string. exec converts the wrapped object of the first argument to a
 * map and picks one payload shape by the top-level key it finds. It hands nested removals to
 * removeTeams, which edits the converted map in place before that map is serialized.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RemoveTeamsInResponse105to104 implements TemplateMethodModelEx {

	public static final String TEAMS = "teams";
	public static final String PLAN_RESPONSE = "planResponse";
	public static final String PACKAGE_RESPONSE = "packageResponse";

	private static Logger logger = Logger.getLogger(RemoveTeamsInResponse105to104.class);

	@SuppressWarnings("rawtypes")
	@Override
	public Object exec(List args) throws TemplateModelException {
		logger.debug("RemoveTeamsInResponse105to104 migration started");
		// Missing arguments yield an empty JSON object rather than an error.
		if (CollectionUtils.eitherNullOrEmpty(args)) {
			logger.debug("arguments is either null or empty");
			return "{}";
		}
		ObjectMapper objectMapperToJSON = AssetTransformationUtils.getMapper();
		objectMapperToJSON.setSerializationInclusion(JsonInclude.Include.ALWAYS);

		DefaultMapAdapter jsonPayload = (DefaultMapAdapter) args.get(0);
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> rootMap = objectMapperToJSON.convertValue(jsonPayload.getWrappedObject(), Map.class);
			// Only the first matching key is handled: a root holding both "teams" and
			// "planResponse" loses just its top-level "teams", and a root with none of the three
			// keys is written back unchanged.
			if (rootMap.containsKey(TEAMS)) {
				logger.debug("Removing teams for application payload");
				rootMap.remove(TEAMS);
			} else if (rootMap.containsKey(PLAN_RESPONSE)) {
				logger.debug("Removing teams for plans payload");
				removeTeams(rootMap, PLAN_RESPONSE);
			} else if (rootMap.containsKey(PACKAGE_RESPONSE)) {
				logger.debug("Removing teams for packages payload");
				removeTeams(rootMap, PACKAGE_RESPONSE);
			}
			return objectMapperToJSON.writeValueAsString(rootMap);
		} catch (Exception e) {
			throw new TemplateModelException("Error while removing teams in JSON");
		}
	}

	@SuppressWarnings("unchecked")
	private void removeTeams(Map<String, Object> rootMap, String planResponse) {
		if (rootMap.get(planResponse) instanceof List) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) rootMap.get(planResponse);
			for (Map<String, Object> item : list) {
				item.remove(TEAMS);
			}
		} else {
			Map<String, Object> homogeneousMap = (Map<String, Object>) rootMap.get(planResponse);
			homogeneousMap.remove(TEAMS);
		}
	}

}
