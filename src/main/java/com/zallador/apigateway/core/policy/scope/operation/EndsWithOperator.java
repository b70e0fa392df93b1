/*
 * Scope operation for the ends-with test; one lazily created instance is shared, and the check
 * itself is done by the evaluator.
 */
package com.zallador.apigateway.core.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.core.policy.scope.IAttributeEvaluator;
import com.zallador.apigateway.core.policy.scope.IOperationEvaluator;

public final class EndsWithOperator implements IOperationEvaluator {

    private static EndsWithOperator op;

    private EndsWithOperator() {
    }

    public static EndsWithOperator getInstance() {
        if (op == null) {
            op = new EndsWithOperator();
        }
        return op;
    }

    @Override
    public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
        // With BaseAttributeEvaluator, field "Orders" and attribute "ERS" give true, because both
        // sides are lowercased first.
        return evaluator.endsWith(attribute);
    }
}
