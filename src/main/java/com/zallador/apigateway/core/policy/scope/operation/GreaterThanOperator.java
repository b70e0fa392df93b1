/*
 * Scope operation for the greater-than test; the stored instance is reused, and the ordering rule
 * is whatever the evaluator's isGreaterThan applies.
 */
package com.zallador.apigateway.core.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.core.policy.scope.IAttributeEvaluator;
import com.zallador.apigateway.core.policy.scope.IOperationEvaluator;

public final class GreaterThanOperator implements IOperationEvaluator {

    private static GreaterThanOperator op;

    private GreaterThanOperator() {
    }

    public static GreaterThanOperator getInstance() {
        if (op == null) {
            op = new GreaterThanOperator();
        }
        return op;
    }

    @Override
    public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
        // BaseAttributeEvaluator compares the text of both values ignoring case, so order goes by
        // characters: "10" against "9" gives false.
        return evaluator.isGreaterThan(attribute);
    }
}
