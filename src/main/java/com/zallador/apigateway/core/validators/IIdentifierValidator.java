/*
 * Decides whether a policy parameter is acceptable, given whether its payload identifiers are
 * empty.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;

@FunctionalInterface
interface IIdentifierValidator {

    boolean validate(PolicyActionParameter policyActionParameter, boolean payloadIdentifiersEmpty);

}
