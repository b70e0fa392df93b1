/*
 * Exposes team assignment rules read-only. GET returns either every rule or one rule by
 * $resourceID under the pipeline key rule. Each rule is serialised with Jackson, parsed back into
 * a document and given a teams array naming its assigned access profiles, which are looked up
 * through AccessProfileManager. POST and PUT do nothing, and DELETE returns 0.
 */
package com.zallador.apigateway.facade.rest.resource.handler.umc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.rule.TeamAssignmentRule;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.RuleManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * IResourceHandler for the global team assignment feature.
 */

public class GlobalTeamAssignmentsResourceHandler implements IResourceHandler {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			GlobalTeamAssignmentsResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		LOG_RES.logger().traceString("GlobalTeamAssignmentsResourceHandler.handleGetRequest() called");

		IDataCursor pipelineCursor = pipeline.getCursor();
		// The cursor is destroyed in finally, so it is released even when a lookup fails or
		// NotFoundException is thrown.
		try {
		RuleManager ruleManager = (RuleManager) BeanConfigUtil.getInstance().getBean("ruleManager");

		String id = IDataUtil.getString(pipelineCursor, "$resourceID");

		// GET request to get all rules in case id comes as null.
		if (id == null) {
			Collection<Rule> rules = ruleManager.getRules();

			if (rules != null && !rules.isEmpty()) {
				Service.doInvoke("pub.flow", "clearPipeline", pipeline);
				convertToIDataArray(rules.toArray(), pipelineCursor);
			}
		} else {
			Rule rule = ruleManager.getRuleById(id);

			if (rule != null) {
				// Clearing only after a successful lookup keeps the request pipeline intact when
				// the id is unknown.
				Service.doInvoke("pub.flow", "clearPipeline", pipeline);
				convertToIData(rule, pipelineCursor);
			} else {
				// Message 0004.0006 is logged at info level with the id, and its text is reused
				// for the NotFoundException.
				LocalizedMessage msg = LOG_RES.newMessage("0004.0006", new Object[] { id });
				LOG_RES.logger().info("0004.0006", new Object[] { id });
				throw new NotFoundException(msg.getMessage());
			}
		}
		LOG_RES.logger().traceString("GlobalTeamAssignmentsResourceHandler.handleGetRequest() completed");
		} finally {
		pipelineCursor.destroy();
		}
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}

	/**
	 * Converts TeamAssignmentRule to IData.
	 * 
	 * @param object
	 * @param pipelineCursor
	 * @throws Exception
	 */
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		if (object == null) {
			return;
		}
		// Callers must pass a TeamAssignmentRule; any other type fails the cast.
		TeamAssignmentRule rule = (TeamAssignmentRule) object;
		ObjectMapper mapper = new ObjectMapper();
		AccessProfileManager apm = (AccessProfileManager) BeanConfigUtil.getInstance()
				.getBean("accessProfileManager");
		// Jackson is set to read fields of any visibility and to ignore getters, so the JSON
		// mirrors the rule's fields rather than its accessor methods.
		mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
				.withFieldVisibility(JsonAutoDetect.Visibility.ANY).withGetterVisibility(JsonAutoDetect.Visibility.NONE));

		IDataUtil.put(pipelineCursor, "rule", getiDataWithTeams(mapper, apm, rule));
	}

	/**
	 * Converts an array of TeamAssignmentRule to array of IData.
	 * 
	 * @param pipelineCursor
	 * @throws Exception
	 */
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		List<IData> rulesIData = new ArrayList<IData>();
		// This mapper keeps Jackson's default visibility settings, unlike the one configured in
		// convertToIData.
		ObjectMapper mapper = new ObjectMapper();
		AccessProfileManager apm = (AccessProfileManager) BeanConfigUtil.getInstance()
				.getBean("accessProfileManager");
		for (Object object : objects) {
			TeamAssignmentRule rule = (TeamAssignmentRule) object;

			IData ruleIData = getiDataWithTeams(mapper, apm, rule);
			rulesIData.add(ruleIData);
		}
		// The list is written under the same rule key as a single rule, but as an array of
		// documents.
		IDataUtil.put(pipelineCursor, "rule", rulesIData.toArray(new IData[rulesIData.size()]));
	}

	/**
	 * Returns the rule as a document with an added teams array holding the name, id and
	 * description of each assigned team. Teams no longer found are skipped, so three assigned ids
	 * with one deleted give two entries.
	 */
	private IData getiDataWithTeams(ObjectMapper mapper, AccessProfileManager accessProfileManager,
			TeamAssignmentRule rule) {
		String ruleResponsePayload = null;
		try {
			ruleResponsePayload = mapper.writeValueAsString(rule);
			IData ruleIData = APIGatewayServiceResponseUtils.getInstance().jsonStringToDocument(ruleResponsePayload);

			List<String> teamsAssigned = rule.getTeamsAssigned();
			IDataCursor ruleIDataCursor = ruleIData.getCursor();
			List<IData> teams = new ArrayList<IData>();
			for (String teamId : teamsAssigned) {
				IData teamIData = IDataFactory.create();
				AccessProfile team = accessProfileManager.get(teamId);

				if (team == null) {
					continue;
				}

				IDataCursor cursor = teamIData.getCursor();
				IDataUtil.put(cursor, "name", team.getName());
				IDataUtil.put(cursor, "id", team.getId());
				IDataUtil.put(cursor, "description", team.getDescription());

				teams.add(teamIData);
			}

			IDataUtil.put(ruleIDataCursor, "teams", teams.toArray());

			return ruleIData;
		} catch (Exception e) {
			LocalizedMessage msg = new LocalizedMessage("0005.0049",
					new Object[] { ruleResponsePayload }, LOG_RES.bundleName(), getClass().getClassLoader());
			LOG_RES.logger().errorString(msg);
			throw new BadRequestException(e);
		}
	}
}
