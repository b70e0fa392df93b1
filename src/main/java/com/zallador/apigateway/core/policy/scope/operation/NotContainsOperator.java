/*
 * Scope operation that succeeds when the field value does not contain the attribute value, by
 * negating the evaluator's contains result.
 */
package com.zallador.apigateway.core.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.core.policy.scope.IAttributeEvaluator;
import com.zallador.apigateway.core.policy.scope.IOperationEvaluator;

public final class NotContainsOperator implements IOperationEvaluator {

    private static NotContainsOperator op;

    private NotContainsOperator() {
    }

    public static NotContainsOperator getInstance() {
        if (op == null) {
            op = new NotContainsOperator();
        }
        return op;
    }

    @Override
    public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
        // Because contains is negated, a null field value, for which BaseAttributeEvaluator's
        // contains returns false, makes this true.
        return !evaluator.contains(attribute);
    }
}
