/*
 * Lists four authentication types as bare constants.
 */
package com.zallador.apigateway.api.model.alias;

public enum AuthType {
    HTTP_BASIC, NTLM, KERBEROS, OAUTH2
}
