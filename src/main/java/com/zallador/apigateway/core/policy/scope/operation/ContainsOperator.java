/*
 * Scope operation that reports whether the field value contains the attribute value, leaving the
 * whole test to the evaluator's contains method.
 */
package com.zallador.apigateway.core.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.core.policy.scope.IAttributeEvaluator;
import com.zallador.apigateway.core.policy.scope.IOperationEvaluator;

public final class ContainsOperator implements IOperationEvaluator {

    private static ContainsOperator op;

    private ContainsOperator() {
    }

    public static ContainsOperator getInstance() {
        if (op == null) {
            op = new ContainsOperator();
        }
        return op;
    }

    @Override
    public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
        // With BaseAttributeEvaluator a null field value makes this false, and field "PetStore"
        // with attribute "store" gives true.
        return evaluator.contains(attribute);
    }
}
