/*
 * Scope operation for the less-than test, passing the attribute straight to the evaluator's
 * isLessThan through a shared instance.
 */
package com.zallador.apigateway.core.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.core.policy.scope.IAttributeEvaluator;
import com.zallador.apigateway.core.policy.scope.IOperationEvaluator;

public final class LessThanOperator implements IOperationEvaluator {

    private static LessThanOperator op;

    private LessThanOperator() {
    }

    public static LessThanOperator getInstance() {
        if (op == null) {
            op = new LessThanOperator();
        }
        return op;
    }

    @Override
    public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
        // With BaseAttributeEvaluator a null field value gives false, and field "Apple" with
        // attribute "banana" gives true.
        return evaluator.isLessThan(attribute);
    }
}
