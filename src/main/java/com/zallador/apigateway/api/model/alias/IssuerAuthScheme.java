/*
 * Lists two issuer authentication schemes as bare constants.
 */
package com.zallador.apigateway.api.model.alias;

public enum IssuerAuthScheme {
    WSS_USERNAME, KERBEROS
}
