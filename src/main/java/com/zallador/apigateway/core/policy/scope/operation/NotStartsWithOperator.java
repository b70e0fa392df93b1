/*
 * Scope operation that succeeds when the field value does not start with the attribute value, by
 * negating the evaluator's startsWith.
 */
package com.zallador.apigateway.core.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.core.policy.scope.IAttributeEvaluator;
import com.zallador.apigateway.core.policy.scope.IOperationEvaluator;

public final class NotStartsWithOperator implements IOperationEvaluator {

    private static NotStartsWithOperator op;

    private NotStartsWithOperator() {
    }

    public static NotStartsWithOperator getInstance() {
        if (op == null) {
            op = new NotStartsWithOperator();
        }
        return op;
    }

    @Override
    public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
        // Through BaseAttributeEvaluator, field "Payments" with attribute "pay" gives false, since
        // both sides are lowercased, while a null field value gives true.
        return !evaluator.startsWith(attribute);
    }
}
