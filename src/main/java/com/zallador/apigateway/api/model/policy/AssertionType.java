/*
 * Lists the three kinds of assertion an AssertionConfiguration can declare.
 */
package com.zallador.apigateway.api.model.policy;

public enum AssertionType {
    tokenAssertion, bindingAssertion, policyAssertion
}
