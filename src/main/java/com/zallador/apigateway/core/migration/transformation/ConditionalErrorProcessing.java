package com.zallador.apigateway.core.migration.transformation;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a conditional error processing policy action gathered while converting it to the
 * older layout: the transformation conditions, the namespaces of their xpath expressions, the custom
 * failure messages and the custom variables.
 */
public class ConditionalErrorProcessing {

    private final List<Condition> transformationConditions = new ArrayList<>();
    private final List<Namespace> namespaceList = new ArrayList<>();
    private final List<CustomVariable> customVariables = new ArrayList<>();
    private PolicyActionParameter customFailureMessages;

    public List<Condition> getTransformationConditions() {
        return transformationConditions;
    }

    public List<Namespace> getNamespaceList() {
        return namespaceList;
    }

    public List<CustomVariable> getCustomVariables() {
        return customVariables;
    }

    public PolicyActionParameter getCustomFailureMessages() {
        return customFailureMessages;
    }

    public void setCustomFailureMessages(PolicyActionParameter customFailureMessages) {
        this.customFailureMessages = customFailureMessages;
    }

    /** A condition: the variable to test (e.g. "${response.statusCode}") and the value it is compared with. */
    public static class Condition {

        private String transformationVariable;
        private String transformationConditionValue;

        public String getTransformationVariable() {
            return transformationVariable;
        }

        public void setTransformationVariable(String transformationVariable) {
            this.transformationVariable = transformationVariable;
        }

        public String getTransformationConditionValue() {
            return transformationConditionValue;
        }

        public void setTransformationConditionValue(String transformationConditionValue) {
            this.transformationConditionValue = transformationConditionValue;
        }
    }

    /** A namespace prefix and URI used by the xpath expressions. */
    public static class Namespace {

        private String prefix;
        private String uri;

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }
    }

    /** A custom variable: its name and the expression of its value. */
    public static class CustomVariable {

        private String variable;
        private String variableValue;

        public String getVariable() {
            return variable;
        }

        public void setVariable(String variable) {
            this.variable = variable;
        }

        public String getVariableValue() {
            return variableValue;
        }

        public void setVariableValue(String variableValue) {
            this.variableValue = variableValue;
        }
    }
}
