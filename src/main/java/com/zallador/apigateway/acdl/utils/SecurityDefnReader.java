/*
 * Works out the security labels shown for an API from the policy enforcements tied to its id. Each
 * enforcement's object id is looked up as a policy action, and only actions with the
 * "evaluatePolicy" or "inboundAuthTransport" template are kept. Their parameters are flattened to
 * every depth, filtered to identification-type and basic-auth entries, and reduced to a set of
 * gateway values. Each value is then matched against IdentificationType to emit a label.
 */
package com.zallador.apigateway.acdl.utils;

import com.google.common.collect.Lists;
import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.PolicyEnforcementsWrapper;
import com.zallador.apigateway.core.manager.PolicyAPIAssociationHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.policy.IPolicyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class SecurityDefnReader {

	/**
	 * Any Throwable is caught here, so a caller gets an empty list rather than an exception;
	 * securityDefs is replaced only after getSecurityDefinitions returns, so a partial list is
	 * never returned.
	 */
	public static List<String> read(GatewayAPI api) {
		List<String> securityDefs = new ArrayList<String>();
		try {
			PolicyEnforcementsWrapper policyEnforcementsWrapper = PolicyAPIAssociationHandler
					.getPolicyEnforcementsForAPI(api.getId(), null, null);
			List<PolicyEnforcements> policyEnforcements = policyEnforcementsWrapper.getPolicyEnforcements();
			securityDefs = getSecurityDefinitions(policyEnforcements);
		} catch (Throwable t) {
			// only log the exception; the empty list is returned
			t.printStackTrace();
		}

		return securityDefs;
	}

	/**
	 * Output order follows the IdentificationType declaration order, with each label at most once;
	 * values {oAuth2Token, apiKey} give [APIKey, OAuth2]. Values with no matching constant are
	 * dropped.
	 */
	public static List<String> getSecurityDefinitions(List<PolicyEnforcements> policyEnforcements) {

		List<String> securityDefs = new ArrayList<String>();
		IPolicyManager policyManager = (IPolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");

		List<PolicyAction> idPoliyActions = Lists.newArrayList();
		for (PolicyEnforcements enforcements : policyEnforcements) {
			List<Enforcement> enforcementList = enforcements.getEnforcements();
			List<PolicyAction> policyActions = enforcementList.stream()
					.map(e -> policyManager.getPolicyAction(e.getEnforcementObjectId()))
					.filter(pa -> idPoliyActionFilter(pa)).collect(Collectors.toList());
			idPoliyActions.addAll(policyActions);
		}

		List<PolicyActionParameter> parameters = idPoliyActions.stream().map(p -> collectParameters(p))
				.flatMap(pc -> pc.stream()).filter(pa -> idTypeParamFilter(pa)).collect(Collectors.toList());
		Set<String> paramValues = parameters.stream().flatMap(p -> readParamValue(p).stream()).distinct()
				.collect(Collectors.toSet());

		for (IdentificationType idType : IdentificationType.values()) {
			if (paramValues.contains(idType.gwValue)) {
				securityDefs.add(idType.portalValue);
			}
		}

		return securityDefs;
	}

	private static boolean idPoliyActionFilter(PolicyAction policyAction) {
		return "evaluatePolicy".equals(policyAction.getTemplateKey())
				|| "inboundAuthTransport".equals(policyAction.getTemplateKey());
	}

	/**
	 * Starts with a copy of the top-level parameters, then appends each one's descendants; for
	 * top-level A1 and A2, where A1 has child B, the result is [A1, A2, B].
	 */
	private static List<PolicyActionParameter> collectParameters(PolicyAction policyAction) {
		List<PolicyActionParameter> params = new ArrayList<>(policyAction.getParameters());
		for (PolicyActionParameter policyActionParameter : policyAction.getParameters()) {
			collectParameters(policyActionParameter, params);
		}
		return params;
	}

	/**
	 * Adds all direct children before descending into any of them; a null child list ends that
	 * branch.
	 */
	private static void collectParameters(PolicyActionParameter policyActionParameter,
			List<PolicyActionParameter> params) {
		if (policyActionParameter.getParameters() != null) {
			params.addAll(policyActionParameter.getParameters());
			for (PolicyActionParameter p : policyActionParameter.getParameters()) {
				collectParameters(p, params);
			}
		}
	}

	private static boolean idTypeParamFilter(PolicyActionParameter policyActionParameter) {
		return "identificationType".equals(policyActionParameter.getTemplateKey())
				|| "httpBasicAuth".equals(policyActionParameter.getTemplateKey());
	}

	private static List<String> readParamValue(PolicyActionParameter policyActionParameter) {

		// For "identificationType", the values are returned as they are. For "httpBasicAuth", the
		// parameter counts only when its first value parses as true (case-insensitive), and it is
		// reported as BASICAUTH's gateway value. Every other case reaches the empty list.
		switch (policyActionParameter.getTemplateKey()) {
		case "identificationType":
			return policyActionParameter.getValues();
		case "httpBasicAuth":
			if (!policyActionParameter.getValues().isEmpty()
					&& Boolean.parseBoolean(policyActionParameter.getValues().get(0))) {
				return Arrays.asList(IdentificationType.BASICAUTH.gwValue);
			}
		}
		return Collections.emptyList();
	}

	enum IdentificationType {

		/**
		 * gwValue is matched against the collected parameter values, and portalValue is the label
		 * added to the result.
		 */
		API_KEY("apiKey", "APIKey"), OAUTH2("oAuth2Token", "OAuth2"), JWT("jwtClaims", "JWT"), BASICAUTH("httpBasicAuth",
				"Basic Auth");

		private String gwValue;
		private String portalValue;

		private IdentificationType(String gwValue, String portalValue) {
			this.gwValue = gwValue;
			this.portalValue = portalValue;
		}

	}

}
