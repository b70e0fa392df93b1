/*
 * Two-value enum naming where an error came from: NATIVE or APIGATEWAY.
 */
package com.zallador.apigateway.api.model.event;

public enum ErrorOrigin {
	NATIVE,
	APIGATEWAY;
}
