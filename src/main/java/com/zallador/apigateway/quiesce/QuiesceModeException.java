/*
 * Unchecked exception that carries only a message, for quiesce mode errors.
 */
package com.zallador.apigateway.quiesce;

public class QuiesceModeException extends RuntimeException {

	/** A unique class identifier. */
	private static final long serialVersionUID = 1L;

	public QuiesceModeException(final String msg) {
		super(msg);
	}

}
