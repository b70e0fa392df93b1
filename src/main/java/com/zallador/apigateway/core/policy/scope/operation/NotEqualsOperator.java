/*
 * Scope operation for the inequality test, returning the evaluator's notEquals result through one
 * shared instance.
 */
package com.zallador.apigateway.core.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.core.policy.scope.IAttributeEvaluator;
import com.zallador.apigateway.core.policy.scope.IOperationEvaluator;

public final class NotEqualsOperator implements IOperationEvaluator {

    private static NotEqualsOperator op;

    private NotEqualsOperator() {
    }

    public static NotEqualsOperator getInstance() {
        if (op == null) {
            op = new NotEqualsOperator();
        }
        return op;
    }

    @Override
    public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
        // BaseAttributeEvaluator defines notEquals as the negation of its equals, so a null field
        // value yields true here.
        return evaluator.notEquals(attribute);
    }
}
