/*
 * Lists three SOAP authentication types as bare constants.
 */
package com.zallador.apigateway.api.model.alias;

public enum SOAPAuthType {
    WSS_USERNAME, KERBEROS, SAML
}
