/*
 * Declares GetOpenIDTokenService as an empty class with no fields or methods.
 */
package com.zallador.apigateway.is.internalapi.openid;

public class GetOpenIDTokenService {}
