/*
 * Lists three authentication modes as bare constants.
 */
package com.zallador.apigateway.api.model.alias;

public enum AuthMode {
    NEW, DELEGATE_INCOMING, INCOMING_HTTP_BASIC_AUTH
}
