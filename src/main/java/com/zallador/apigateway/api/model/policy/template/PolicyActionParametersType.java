/*
 * Lists the value types a policy action parameter can have.
 */
package com.zallador.apigateway.api.model.policy.template;

public enum PolicyActionParametersType {
    ESB, SECURESTRING, STRING, TEXT, DOUBLE, LONG, INT, BOOLEAN, XPATH
}
