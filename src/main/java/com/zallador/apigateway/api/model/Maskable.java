/*
 * Declares a single contract: implementing types return a String from getMaskHandle.
 */
package com.zallador.apigateway.api.model;

public interface Maskable {
	String getMaskHandle();
}
