/*
 * Scope operation for the equality test, handing the comparison to the evaluator and returning its
 * answer unchanged.
 */
package com.zallador.apigateway.core.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.core.policy.scope.IAttributeEvaluator;
import com.zallador.apigateway.core.policy.scope.IOperationEvaluator;

public final class EqualsOperator implements IOperationEvaluator {

    private static EqualsOperator op;

    private EqualsOperator() {
    }

    public static EqualsOperator getInstance() {
        if (op == null) {
            op = new EqualsOperator();
        }
        return op;
    }

    @Override
    public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
        // This equals takes an Attribute, so it is the evaluator's interface method, not
        // Object.equals; BaseAttributeEvaluator compares ignoring case.
        return evaluator.equals(attribute);
    }
}
