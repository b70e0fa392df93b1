/*
 * Checked exception for parsing failures, with constructors taking no arguments, a message, or a
 * message with a cause.
 */
package com.zallador.apigateway.cloud.storage.exception;

public class FileParsingException extends Exception {

	private static final long serialVersionUID = 6163775852899409466L;

	public FileParsingException() {
		super();
	}
	
	public FileParsingException(String pException) {
		super(pException);
	}
	
	public FileParsingException(String pException, Throwable pThrowable) {
		super(pException, pThrowable);
	}
}
