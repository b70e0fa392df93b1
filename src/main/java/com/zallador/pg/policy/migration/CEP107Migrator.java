/*
 * Copies the identity fields of the old action, sorts its parameters by template key, turns fault
 * criteria into equality conditions and error variables into payload expressions, then wraps the
 * results in new group parameters. All namespaces found in XPath identifiers go into one shared
 * map, so a single transformationMetadata block serves every condition and variable. The private
 * helpers read and build PolicyActionParameter trees through ConvertorHelper.
 */
package com.zallador.pg.policy.migration;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Migrates a conditional error processing policy action from the 10.5 form (fault criteria and
 * custom error variables) to the 10.7 form (transformation conditions, transformation metadata
 * and an error transformation configuration). Each criterion of a fault criteria becomes one
 * condition; the conditions are alternatives, as the fault criteria were.
 */
public class CEP107Migrator {

    /**
     * The old action must not be null, since its id is read first.
     */
    public PolicyAction migratePolicyAction(PolicyAction oldPolicyAction) {
        PolicyAction migrated = new PolicyAction();
        migrated.setId(oldPolicyAction.getId());
        migrated.setTemplateKey(oldPolicyAction.getTemplateKey());
        migrated.setParentPolicyId(oldPolicyAction.getParentPolicyId());
        migrated.setStageKey(oldPolicyAction.getStageKey());
        migrated.setNames(oldPolicyAction.getNames());
        migrated.setDescriptions(oldPolicyAction.getDescriptions());

        // Output order: pre- and post-processing steps in input order, then
        // transformationConditions, transformationMetadata and errorTransformationConfiguration,
        // each added only when non-empty.
        List<PolicyActionParameter> parameters = new ArrayList<>();
        List<PolicyActionParameter> conditions = new ArrayList<>();
        // A LinkedHashMap keeps prefixes in first-seen order, so the metadata block comes out in a
        // stable order.
        Map<String, String> namespaces = new LinkedHashMap<>();
        // If several customFailureMessages parameters appear, each overwrites the previous one, so
        // only the last is kept.
        PolicyActionParameter customFailureMessages = null;
        List<PolicyActionParameter> customVariables = new ArrayList<>();

        if (oldPolicyAction.getParameters() != null) {
            for (PolicyActionParameter parameter : oldPolicyAction.getParameters()) {
                // String.valueOf turns a null template key into "null", so such a parameter falls
                // through to default instead of failing the switch.
                switch (String.valueOf(parameter.getTemplateKey())) {
                    case "faultCriteria":
                        addConditions(parameter, conditions, namespaces);
                        break;
                    // An error variable with no name or no usable payload expression returns null
                    // and is dropped.
                    case "customErrorVariable":
                        PolicyActionParameter variable = customVariable(parameter, namespaces);
                        if (variable != null) {
                            customVariables.add(variable);
                        }
                        break;
                    case "customFailureMessages":
                        customFailureMessages = parameter;
                        break;
                    case "preProcessingSteps":
                    case "postProcessingSteps":
                        parameters.add(parameter);
                        break;
                    // Any other parameter of the old action is not carried over.
                    default:
                        break;
                }
            }
        }
        // The connector comes first, then the conditions. For example, a status-code criterion
        // "500" and a header criterion give one OR connector followed by two
        // transformationCondition groups.
        if (!conditions.isEmpty()) {
            PolicyActionParameter transformationConditions = group("transformationConditions");
            transformationConditions.getParameters().add(single("logicalConnector", "OR"));
            transformationConditions.getParameters().addAll(conditions);
            parameters.add(transformationConditions);
        }
        // Each prefix becomes its own namespace group, e.g. prefix "ns1" with its uri gives
        // namespace[prefix=ns1, uri=...].
        if (!namespaces.isEmpty()) {
            PolicyActionParameter metadata = group("transformationMetadata");
            for (Map.Entry<String, String> namespace : namespaces.entrySet()) {
                PolicyActionParameter ns = group("namespace");
                ns.getParameters().add(single("prefix", namespace.getKey()));
                ns.getParameters().add(single("uri", namespace.getValue()));
                metadata.getParameters().add(ns);
            }
            parameters.add(metadata);
        }
        // The configuration group exists only when there are failure messages or at least one
        // variable.
        if (customFailureMessages != null || !customVariables.isEmpty()) {
            PolicyActionParameter configuration = group("errorTransformationConfiguration");
            if (customFailureMessages != null) {
                configuration.getParameters().add(customFailureMessages);
            }
            if (!customVariables.isEmpty()) {
                PolicyActionParameter variables = group("customVariables");
                variables.getParameters().addAll(customVariables);
                configuration.getParameters().add(variables);
            }
            parameters.add(configuration);
        }
        migrated.setParameters(parameters);
        return migrated;
    }

    /**
     * Appends to the shared conditions list. A status or header criterion gives one condition, an
     * xpathCriteria gives one per payloadIdentifier that has an expression, and any other
     * criterion gives none.
     */
    private void addConditions(PolicyActionParameter faultCriteria, List<PolicyActionParameter> conditions,
            Map<String, String> namespaces) {
        if (faultCriteria.getParameters() == null) {
            return;
        }
        for (PolicyActionParameter criterion : faultCriteria.getParameters()) {
            List<PolicyActionParameter> p = criterion.getParameters();
            switch (String.valueOf(criterion.getTemplateKey())) {
                case "statusCodeCriteria":
                    // For example, statusCode "500" gives variable "${response.statusCode}",
                    // operator equals, value "500".
                    conditions.add(condition("${response.statusCode}", value("statusCode", p)));
                    break;
                case "headerCriteria":
                    // For example, headerName "Content-Type" and headerValue "text/xml" give
                    // variable "${response.headers.Content-Type}" with value "text/xml".
                    conditions.add(condition("${response.headers." + value("headerName", p) + "}", value("headerValue", p)));
                    break;
                case "xpathCriteria":
                    if (p != null) {
                        // getAllPolicyParametersByID looks only at the direct children, so nested
                        // identifiers are not found.
                        for (PolicyActionParameter identifier : ConvertorHelper.getAllPolicyParametersByID("payloadIdentifier", p)) {
                            String path = payloadPath("response", identifier, namespaces);
                            if (path != null) {
                                conditions.add(condition("${" + path + "}", value("value", identifier.getParameters())));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds one customVariable whose value joins every identifier path of the variable into one
     * expression.
     */
    private PolicyActionParameter customVariable(PolicyActionParameter errorVariable, Map<String, String> namespaces) {
        List<PolicyActionParameter> p = errorVariable.getParameters();
        String name = value("name", p);
        if (name == null || p == null) {
            return null;
        }
        // Any payloadType other than exactly "request", including none, is treated as response.
        String payloadType = "request".equals(value("payloadType", p)) ? "request" : "response";
        List<String> paths = new ArrayList<>();
        for (PolicyActionParameter identifier : ConvertorHelper.getAllPolicyParametersByID("payloadIdentifier", p)) {
            String path = payloadPath(payloadType, identifier, namespaces);
            if (path != null) {
                paths.add(path);
            }
        }
        if (paths.isEmpty()) {
            return null;
        }
        PolicyActionParameter variable = group("customVariable");
        variable.getParameters().add(single("variable", name));
        // For example, identifiers with xpath "/a" and jsonPath "$.b" give
        // "${response.payload.xpath[/a]||response.payload.jsonPath[$.b]}".
        variable.getParameters().add(single("value", "${" + String.join("||", paths) + "}"));
        return variable;
    }

    /**
     * "response.payload.xpath[expression]" (or jsonPath, regex); the namespaces of an XPath are
     * collected. Null without an expression.
     */
    private String payloadPath(String payloadType, PolicyActionParameter identifier, Map<String, String> namespaces) {
        List<PolicyActionParameter> p = identifier.getParameters();
        String expression = value("expression", p);
        if (expression == null) {
            return null;
        }
        // With no expressionType the identifier is treated as XPath.
        String type = value("expressionType", p);
        if (type == null) {
            type = "xpath";
        }
        // Namespaces are collected only for XPath. putIfAbsent keeps the first URI seen for a
        // prefix, so a later identifier reusing the prefix with another URI does not change it.
        if ("xpath".equals(type) && p != null) {
            for (PolicyActionParameter namespace : ConvertorHelper.getAllPolicyParametersByID("namespace", p)) {
                String prefix = value("prefix", namespace.getParameters());
                String uri = value("uri", namespace.getParameters());
                if (prefix != null && uri != null) {
                    namespaces.putIfAbsent(prefix, uri);
                }
            }
        }
        // The expression is inserted as given. For example, "request", "xpath" and "/e" give
        // "request.payload.xpath[/e]".
        return payloadType + ".payload." + type + "[" + expression + "]";
    }

    /**
     * Every migrated condition uses the equals operator; a missing criterion value is stored as a
     * null value.
     */
    private static PolicyActionParameter condition(String variable, String value) {
        PolicyActionParameter condition = group("transformationCondition");
        condition.getParameters().add(single("transformationVariable", variable));
        condition.getParameters().add(single("transformationConditionOperator", "equals"));
        condition.getParameters().add(single("transformationConditionValue", value));
        return condition;
    }

    /**
     * First value of the first direct child with the key; null when the list is null, the key is
     * absent or its values are empty.
     */
    private static String value(String templateKey, List<PolicyActionParameter> parameters) {
        return ConvertorHelper.getValue(ConvertorHelper.getPolicyParameterValue(templateKey, parameters));
    }

    /**
     * The child list is a new ArrayList so callers can add children to it.
     */
    private static PolicyActionParameter group(String templateKey) {
        PolicyActionParameter parameter = new PolicyActionParameter();
        parameter.setTemplateKey(templateKey);
        parameter.setParameters(new ArrayList<>());
        return parameter;
    }

    /**
     * Collections.singletonList is immutable, so values cannot be added to these parameters later.
     */
    private static PolicyActionParameter single(String templateKey, String value) {
        return ConvertorHelper.createPolicyActionParameterFromTemplateKey(templateKey, Collections.singletonList(value));
    }
}
