/*
 * Checked exception raised when a gateway REST request cannot be built, for example when the path
 * is missing or the method has no request class.
 */
package com.zallador.apigateway.portalinteractions.exceptions;

public class ApiGatewayPublishException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApiGatewayPublishException(String message) {
		super(message);
	}

	public ApiGatewayPublishException(Throwable cause) {
		super(cause);
	}

	public ApiGatewayPublishException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Passes suppression and stack-trace settings straight to Exception.
	 */
	public ApiGatewayPublishException(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
