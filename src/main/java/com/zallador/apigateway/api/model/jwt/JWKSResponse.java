/*
 * Empty type with no fields or methods, so it carries no data.
 */
package com.zallador.apigateway.api.model.jwt;

public class JWKSResponse {
}
