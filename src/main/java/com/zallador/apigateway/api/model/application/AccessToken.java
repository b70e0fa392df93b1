package com.zallador.apigateway.api.model.application;

/**
 * NEVER_EXPIRES is the expiration value for a token that does not expire.
 */
public interface AccessToken {

	/** Constant for expiration: used when a token does not expire */
	public static final String NEVER_EXPIRES = "NeverExpires";

}
