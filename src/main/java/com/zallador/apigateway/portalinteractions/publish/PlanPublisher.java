/*
 * Publishes a gateway plan to the portal's plan repository and records the returned reference id
 * in the deployment map. The payload carries the plan's descriptive fields and its cost value. For
 * every action of every attached policy, it also adds an enforcement entry with quota, validation
 * interval and violation message, read from the action's parameters. PackagePublisher calls
 * publish for each plan of a package before it links the plans by reference id.
 */
package com.zallador.apigateway.portalinteractions.publish;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Function;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.manager.PlanManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestMethod;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestResponse;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanPublisher extends Publisher {

    private static PlanManager getPlanManager() {
        return ((PlanManager) BeanConfigUtil.getInstance().getBean("planManager"));
    }

    /**
     * Loads the plan through the plan manager bean and hands it to publish.
     */
    public void publishPlan(String planId, PortalGateway gateway, String planRef) throws Exception {
        final Plan plan = getPlanManager().get(planId);
        publish(plan, gateway);
    }

    /**
     * The reference id comes from the inherited readResponse, and the mapping is stored only when
     * it is non-null; later link calls look up the plan's reference id through that mapping.
     */
    public void publish(Plan plan, PortalGateway gateway) throws Exception {

        String uri = PLAN_URI;
        ApiGatewayRestMethod httpMethod = ApiGatewayRestMethod.POST;

        String payload = planPayloadGenerator.apply(plan);

		ApiGatewayRestResponse apiGatewayRestResponse = fireReq(payload,
				gateway.getId(), uri, httpMethod);
        String refId = readResponse(apiGatewayRestResponse);

        if (refId != null) {
            updateDeploymentMap(plan.getId(), refId, gateway.getId());
        }

    }
    
	/**
	 * Returns "" for a null or empty list, so the interval format never shows "null". For example,
	 * a missing interval and unit yield " ", a single space.
	 */
	public static String getFirstValue(List<String> stringList) {
		if (stringList != null && !stringList.isEmpty()) {
			return stringList.get(0);
		}
		return "";
	}

    private Function<Plan, String> planPayloadGenerator = new Function<Plan, String>() {

        @Override
        public String apply(Plan plan) {
            ObjectMapper objectMapper = new ObjectMapper();

            ObjectNode planValue = objectMapper.createObjectNode();
            planValue.put("name", plan.getName());
            planValue.put("description", plan.getDescription());
            planValue.put("icon", plan.getIcon());
            planValue.put("deprecated", plan.getDeprecated());

            ObjectNode costNode = objectMapper.createObjectNode();
            // Only the cost's value is sent.
            costNode.put("value", plan.getCost().getValue());

            planValue.putPOJO("cost", costNode);

            planValue.put("terms", plan.getTerms());
            planValue.put("license", plan.getLicense());

            planValue.put("centraSiteKey", plan.getId());

            ArrayNode enforcementsArrayNode = objectMapper.createArrayNode();

            // Each action of each policy becomes its own enforcement, so two policies with one
            // action each yield two entries. Every entry gets the same throttling name whatever
            // the action is.
            for (String policyId : plan.getPolicies()) {
                PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
                com.zallador.apigateway.api.model.policy.Policy policy = policyManager.getPolicy(policyId);
                for (String policyActionId : policy.getPolicyActions()) {
                    com.zallador.apigateway.api.model.policy.PolicyAction policyAction = policyManager
                            .getPolicyAction(policyActionId);
                    ObjectNode enforcementNode = objectMapper.createObjectNode();
					enforcementNode.put("name", "Throttling ");

                    ArrayNode arrayNode = objectMapper.createArrayNode();

                    List<PolicyActionParameter> policyActionParameters = policyAction.getParameters();
					Map<String, String> valuesMap = new HashMap<String, String>();
					ConvertorHelper.getParameterValuesFromCollection(policyActionParameters, valuesMap);
					// The quota comes from the "value" parameter in the collected map; when that
					// parameter is absent, Jackson writes it as JSON null.
					String quota = valuesMap.get("value");
					arrayNode.add(nodeOf(objectMapper, "Maximum Request Quota", quota));
                    
					String alertInterval = getFirstValue(ConvertorHelper.getPolicyParameterValue( "alertInterval", policyActionParameters));
					String alertIntervalUnit = getFirstValue(ConvertorHelper.getPolicyParameterValue("alertIntervalUnit", policyActionParameters));
					// Interval and unit are joined by one space, e.g. "10" and "MINUTES" give "10
					// MINUTES".
					arrayNode.add(nodeOf(objectMapper, "Validation Interval", String.format("%s %s", alertInterval, alertIntervalUnit)));
					
					String alertMessage = getFirstValue(ConvertorHelper.getPolicyParameterValue("alertMessage", policyActionParameters));
					arrayNode.add(nodeOf(objectMapper, "Violation Message", alertMessage));
                    enforcementNode.putPOJO("properties", arrayNode);

					enforcementsArrayNode.add(enforcementNode);

                }
            }

            // The enforcements key is left out entirely when the plan has no policy actions.
            if (enforcementsArrayNode.size() > 0) {
                planValue.putPOJO("enforcements", enforcementsArrayNode);
            }

            return planValue.toString();
        }
    };

    private static final String PLAN_URI = "/abs/apirepository/v1/plans";

    /**
     * Builds one {"key","value"} property pair for an enforcement's properties array.
     */
    private static JsonNode nodeOf(ObjectMapper objectMapper, String keyString, String valueString) {
		ObjectNode objectNode = objectMapper.createObjectNode();
		objectNode.put("key", keyString);
		objectNode.put("value", valueString);
		return objectNode;
	}

}
