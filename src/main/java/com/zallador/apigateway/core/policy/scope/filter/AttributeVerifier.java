/*
 * Checks scope conditions against configured tables of attribute names. verifyAttribute rejects
 * attribute names not listed for the condition's filter type, and verifyAttributeOperator reports
 * whether an attribute name is listed for its operation. The three tables arrive through the
 * setters and are read through the getters, so they must be set before either check runs.
 */
package com.zallador.apigateway.core.policy.scope.filter;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.ScopeCondition;
import com.zallador.apigateway.core.policy.scope.IAttributeVerifier;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;

import java.util.List;
import java.util.Map;

public class AttributeVerifier implements IAttributeVerifier {

    private static PGLoggingResources LOGGER = new PGLoggingResources(AttributeVerifier.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    public static final String BEAN_NAME = "attributeVerifier";
    /**
     * Filter type name to the attribute names it accepts, matched ignoring case.
     */
    private Map<String, List<String>> attributeFilterMap;
    /**
     * Operation name to the attribute names allowed with it, matched with exact case.
     */
    private Map<String, List<String>> attributeOperationMap;
    /**
     * Attribute names accepted when an attribute carries no operation.
     */
    private List<String> operationNotAllowedAttributes;

    @Override
    public void verifyAttribute(ScopeCondition scopeCondition) {
        // Gathers one message per rejected attribute, so every bad attribute in the condition is
        // reported in a single exception, not just the first.
        StringBuilder errorMessage = new StringBuilder();
        scopeCondition.getAttributes().forEach(attribute -> {
            List<String> allowedAttributes = getAttributeFilterMap().get(scopeCondition.getFilterType().toString());
            LOGGER.logger().trace("0002.0062", scopeCondition.getFilterType(), allowedAttributes);
            // A filter type with no entry rejects every attribute; if its list holds "name", an
            // attribute named "NAME" passes.
            if (allowedAttributes == null || allowedAttributes.stream().noneMatch(x -> x.equalsIgnoreCase(attribute.getAttributeName().toString()))) {

                LocalizedMessage msg = LOGGER.newMessage("0002.0063", attribute.getAttributeName(),
                        scopeCondition.getFilterType());
                LOGGER.logger().errorString(msg);
                errorMessage.append(msg.getMessage());
            }
        });

        // An empty attribute list, or all names allowed, leaves the buffer empty and the method
        // returns normally.
        if (errorMessage.length() > 0) {
            throw new IllegalArgumentException(errorMessage.toString());
        }
    }

    @Override
    public boolean verifyAttributeOperator(Attribute attribute) {
        // With no operation, the result depends only on the name being in the no-operation list.
        if (attribute.getOperation() == null) {
            return getOperationNotAllowedAttributes().contains(attribute.getAttributeName().toString());
        }
        // The operation's toString value keys the map, and the attribute name must equal an entry
        // exactly, case included.
        return getAttributeOperationMap().get(attribute.getOperation().toString()).stream().anyMatch(x -> x.equals(attribute.getAttributeName().toString()));
    }

    public Map<String, List<String>> getAttributeFilterMap() {
        return attributeFilterMap;
    }

    public void setAttributeFilterMap(Map<String, List<String>> attributeFilterMap) {
        this.attributeFilterMap = attributeFilterMap;
    }

    public Map<String, List<String>> getAttributeOperationMap() {
        return attributeOperationMap;
    }

    public void setAttributeOperationMap(Map<String, List<String>> attributeOperationMap) {
        this.attributeOperationMap = attributeOperationMap;
    }

    public List<String> getOperationNotAllowedAttributes() {
        return operationNotAllowedAttributes;
    }

    public void setOperationNotAllowedAttributes(List<String> operationNotAllowedAttributes) {
        this.operationNotAllowedAttributes = operationNotAllowedAttributes;
    }
}
