/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.zallador.apigateway.runtime.provider.policy.template;

public class PolicyActionTemplateProvider {
}
