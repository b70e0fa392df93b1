/*
 * Contract for a named claim with a typed value and a JSON form.
 */
package com.zallador.apigateway.api.model.security;

public interface Claim<T> {
	String getClaimName();

	T getClaimValue();

	String asJson();
}
