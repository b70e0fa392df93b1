package com.zallador.apigateway.utility.command.exception;

/**
 * Exception to indicate that a invalid parameter is passed to the command.
 */
public class InvalidParameterException extends Exception {
	/**
	 * Checked exception; when parsing throws it, the command logs its message, reprints usage and
	 * rethrows.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidParameterException() { }

	public InvalidParameterException(String paramString, Throwable paramThrowable) {
		super(paramString, paramThrowable);
	}

	public InvalidParameterException(String paramString) {
		super(paramString);
	}

	public InvalidParameterException(Throwable paramThrowable) {
		super(paramThrowable);
	}
}
