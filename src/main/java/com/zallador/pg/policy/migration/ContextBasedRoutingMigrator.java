/*
 * Converts one context-based routing policy action from the context-condition form to the
 * transformation-condition form. migratePolicyAction copies the action's header fields and passes
 * each "contextRules" parameter to migrateRule, which keeps a rule's name and target and gathers
 * its converted conditions under one "transformationConditions" group. migrateCondition maps a
 * condition's kind to a variable expression, using the two static tables and customVariable, and
 * returns null for any condition it cannot map. Such conditions are left out of the rule rather
 * than failing the migration.
 */
package com.zallador.pg.policy.migration;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Migrates a context-based routing policy action from the 10.5 form (context rules made of
 * context conditions) to the 10.7 form (context rules made of transformation conditions).
 */
public final class ContextBasedRoutingMigrator {

    /**
     * Old operator codes mapped to new operator names, for example "NE" to "notEqualsIgnoreCase";
     * a code not listed here falls back to equalsIgnoreCase in migrateCondition.
     */
    private static final Map<String, String> OPERATORS = new HashMap<>();
    /**
     * Predefined context variables mapped to their expressions; a data type not listed here yields
     * null, and the condition is then dropped.
     */
    private static final Map<String, String> PREDEFINED_VARIABLES = new HashMap<>();

    static {
        OPERATORS.put("EQ", "equalsIgnoreCase");
        OPERATORS.put("NE", "notEqualsIgnoreCase");
        OPERATORS.put("GT", "greaterThan");
        OPERATORS.put("LT", "lesserThan");
        PREDEFINED_VARIABLES.put("USER", "${user}");
        PREDEFINED_VARIABLES.put("INBOUND_HTTP_METHOD", "${inboundHttpMethod}");
        PREDEFINED_VARIABLES.put("ROUTING_METHOD", "${routingMethod}");
        PREDEFINED_VARIABLES.put("MESSAGE_TYPE", "${inboundContentType}");
        PREDEFINED_VARIABLES.put("BUILDER_TYPE", "${inboundAccept}");
        PREDEFINED_VARIABLES.put("INBOUND_PROTOCOL", "${inboundProtocol}");
        PREDEFINED_VARIABLES.put("INBOUND_REQUEST_URI", "${inboundRequestURI}");
        PREDEFINED_VARIABLES.put("INBOUND_IP", "${inboundIP}");
        PREDEFINED_VARIABLES.put("MEDIATOR_HOSTNAME", "${gatewayHostname}");
        PREDEFINED_VARIABLES.put("MEDIATOR_IP", "${gatewayIP}");
        PREDEFINED_VARIABLES.put("OPERATION", "${operationName}");
    }

    private ContextBasedRoutingMigrator() {
    }

    /**
     * Builds a new action rather than changing the old one; a null parameter list becomes an empty
     * one.
     */
    public static PolicyAction migratePolicyAction(PolicyAction oldPolicyAction) {
        PolicyAction migrated = new PolicyAction();
        migrated.setId(oldPolicyAction.getId());
        migrated.setTemplateKey(oldPolicyAction.getTemplateKey());
        migrated.setParentPolicyId(oldPolicyAction.getParentPolicyId());
        migrated.setStageKey(oldPolicyAction.getStageKey());
        migrated.setNames(oldPolicyAction.getNames());
        migrated.setDescriptions(oldPolicyAction.getDescriptions());
        List<PolicyActionParameter> parameters = new ArrayList<>();
        if (oldPolicyAction.getParameters() != null) {
            for (PolicyActionParameter parameter : oldPolicyAction.getParameters()) {
                // Only rule parameters are rebuilt; every other parameter is added as the same
                // object.
                parameters.add("contextRules".equals(parameter.getTemplateKey()) ? migrateRule(parameter) : parameter);
            }
        }
        migrated.setParameters(parameters);
        return migrated;
    }

    /**
     * The new rule holds the old "name" and "routeTo" parameters followed by one conditions group;
     * parameters under any other key are dropped.
     */
    private static PolicyActionParameter migrateRule(PolicyActionParameter oldRule) {
        PolicyActionParameter rule = new PolicyActionParameter();
        rule.setTemplateKey(oldRule.getTemplateKey());
        rule.setParameters(new ArrayList<>());
        PolicyActionParameter conditions = new PolicyActionParameter();
        conditions.setTemplateKey("transformationConditions");
        conditions.setParameters(new ArrayList<>());
        String connector = "AND";
        if (oldRule.getParameters() != null) {
            for (PolicyActionParameter parameter : oldRule.getParameters()) {
                // String.valueOf turns a null template key into "null", which falls to default
                // instead of making the switch throw.
                switch (String.valueOf(parameter.getTemplateKey())) {
                    case "name":
                    case "routeTo":
                        rule.getParameters().add(parameter);
                        break;
                    case "contextConditionOperator":
                        String value = ConvertorHelper.getValue(parameter.getValues());
                        if (value != null) {
                            // Locale.ENGLISH keeps the upper-casing independent of the default
                            // locale, so "or" always becomes "OR".
                            connector = value.toUpperCase(Locale.ENGLISH);
                        }
                        break;
                    case "contextCondition":
                        PolicyActionParameter condition = migrateCondition(parameter);
                        if (condition != null) {
                            conditions.getParameters().add(condition);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Inserted after the loop so the connector comes first whatever position the operator
        // parameter had, and it is "AND" when the old rule had none.
        conditions.getParameters().add(0, single("logicalConnector", connector));
        rule.getParameters().add(conditions);
        return rule;
    }

    /**
     * The 10.7 condition of a 10.5 context condition, or null when the condition cannot be read.
     */
    private static PolicyActionParameter migrateCondition(PolicyActionParameter oldCondition) {
        List<PolicyActionParameter> p = oldCondition.getParameters();
        String kind = value("conditionVariable", p);
        if (kind == null) {
            return null;
        }
        // A missing operator gives getOrDefault a null key; HashMap accepts that and returns the
        // default.
        String operator = OPERATORS.getOrDefault(value("conditionOperator", p), "equalsIgnoreCase");
        String conditionValue = value("conditionValue", p);
        String variable;
        switch (kind) {
            case "Consumer":
                variable = "${request.application.id}";
                break;
            case "Date":
                variable = "${date}";
                break;
            case "Time":
                variable = "${time}";
                // Time conditions take their value from the hour and minute parameters, for
                // example 9 and 30 give "9:30".
                conditionValue = value("hour", p) + ":" + value("minute", p);
                break;
            case "IPV4":
            case "IPV6":
                variable = "${inboundIP}";
                conditionValue = value("fromIp", p) + "-" + value("toIp", p);
                break;
            case "predefined":
                variable = PREDEFINED_VARIABLES.get(value("conditionDataType", p));
                break;
            case "custom":
                variable = customVariable(value("conditionKey", p));
                break;
            default:
                variable = null;
        }
        // Covers an unknown kind, an unlisted predefined type and a null custom key.
        if (variable == null) {
            return null;
        }
        PolicyActionParameter condition = new PolicyActionParameter();
        condition.setTemplateKey("transformationCondition");
        condition.setParameters(new ArrayList<>());
        condition.getParameters().add(single("transformationVariable", variable));
        condition.getParameters().add(single("transformationConditionOperator", operator));
        condition.getParameters().add(single("transformationConditionValue", conditionValue));
        return condition;
    }

    /**
     * "PROTOCOL_HEADERS[h]" is "${request.headers.h}", "SOAP_HEADERS..." is "${soapHeaders...}"
     * and "mx:name" is "${name}".
     */
    private static String customVariable(String key) {
        if (key == null) {
            return null;
        }
        if (key.startsWith("PROTOCOL_HEADERS[") && key.endsWith("]")) {
            // 17 is the length of "PROTOCOL_HEADERS[", so "PROTOCOL_HEADERS[Accept]" gives
            // "${request.headers.Accept}".
            return "${request.headers." + key.substring(17, key.length() - 1) + "}";
        }
        if (key.startsWith("SOAP_HEADERS")) {
            // 12 is the length of "SOAP_HEADERS"; whatever follows it is kept as it is.
            return "${soapHeaders" + key.substring(12) + "}";
        }
        if (key.startsWith("mx:")) {
            return "${" + key.substring(3) + "}";
        }
        // Any other key is wrapped without change, for example "orderId" gives "${orderId}".
        return "${" + key + "}";
    }

    /**
     * Looks up the parameter with this template key in the list and returns its value through the
     * helper.
     */
    private static String value(String templateKey, List<PolicyActionParameter> parameters) {
        return ConvertorHelper.getValue(ConvertorHelper.getPolicyParameterValue(templateKey, parameters));
    }

    /**
     * Builds a parameter that holds exactly one value.
     */
    private static PolicyActionParameter single(String templateKey, String value) {
        return ConvertorHelper.createPolicyActionParameterFromTemplateKey(templateKey, Collections.singletonList(value));
    }
}
