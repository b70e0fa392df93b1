/*
 * Scope operation for the starts-with test, returning the evaluator's startsWith result unchanged.
 */
package com.zallador.apigateway.core.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.core.policy.scope.IAttributeEvaluator;
import com.zallador.apigateway.core.policy.scope.IOperationEvaluator;

public final class StartsWithOperator implements IOperationEvaluator {

    private static StartsWithOperator op;

    private StartsWithOperator() {
    }

    /**
     * Builds the object on the first call and keeps it in the static field, which later calls
     * return.
     */
    public static StartsWithOperator getInstance() {
        if (op == null) {
            op = new StartsWithOperator();
        }
        return op;
    }

    @Override
    public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
        return evaluator.startsWith(attribute);
    }

}
