/*
 * Placement choices for a policy action inside its stage, used by PolicyActionOrder.
 */
package com.zallador.apigateway.api.model.policy.template.order;

public enum OrderType {
    first,
    last,
    beforeFirstOccurence,
    afterLastOccurence
}
