package com.zallador.apigateway.core.policy.scope.filter;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.core.policy.scope.IAttributeEvaluator;
import com.zallador.apigateway.core.policy.scope.attribute.AttributeUtils;
import com.zallador.apigateway.persistence.query.GatewayQuery;

/**
 * Compares one field value with an attribute value as strings, ignoring case. A null field value
 * fails every check except notEquals.
 */
public class BaseAttributeEvaluator<T> implements IAttributeEvaluator {

    private FieldValue<T> value;

    protected BaseAttributeEvaluator() {
    }

    public BaseAttributeEvaluator(FieldValue<T> value) {
        this.value = value;
    }

    @Override
    public boolean equals(Attribute attribute) {
        return isNotNull(value.getValue()) && value.getValue().toString().equalsIgnoreCase(attribute.getValue());
    }

    @Override
    public boolean notEquals(Attribute attribute) {
        // Negates equals, so a null field value counts as not equal.
        return !(equals(attribute));
    }

    @Override
    public boolean contains(Attribute attribute) {
        // Both sides are lower-cased, so "ApiName" contains "name"; startsWith and endsWith do the
        // same.
        return isNotNull(value.getValue()) && value.getValue().toString().toLowerCase().contains(attribute.getValue().toLowerCase());
    }

    @Override
    public boolean startsWith(Attribute attribute) {
        return isNotNull(value.getValue()) && value.getValue().toString().toLowerCase().startsWith(attribute.getValue().toLowerCase());
    }

    @Override
    public boolean endsWith(Attribute attribute) {
        return isNotNull(value.getValue()) && value.getValue().toString().toLowerCase().endsWith(attribute.getValue().toLowerCase());
    }

    @Override
    public boolean isGreaterThan(Attribute attribute) {
        // Returns true when the field value sorts after the attribute value, ignoring case;
        // field "b" with attribute "a" gives true.
        return isNotNull(value.getValue()) && value.getValue().toString().compareToIgnoreCase(attribute.getValue()) > 0;
    }

    @Override
    public boolean isLessThan(Attribute attribute) {
        // Returns true when the field value sorts before the attribute value, ignoring case;
        // field "a" with attribute "b" gives true.
        return isNotNull(value.getValue()) && value.getValue().toString().compareToIgnoreCase(attribute.getValue()) < 0;
    }

    /**
     * Throws UnsupportedOperationException when AttributeUtils does not support the operation.
     * Otherwise it queries on the attribute name's display name, which is the API field name.
     */
    public <R> GatewayQuery.Query<R> getQueryBuilder(Attribute attribute) {
        if (!AttributeUtils.isOperationSupported(attribute)) {
            throw new UnsupportedOperationException();
        }
        return AttributeUtils.getQueryBuilder(attribute.getOperation(), attribute.getAttributeName().getDisplayName(), attribute.getValue());
    }

    public FieldValue<T> getValue() {
        return value;
    }

    public void setValue(FieldValue<T> value) {
        this.value = value;
    }

    private boolean isNotNull(Object value) {
        return value != null;
    }

}
