package com.zallador.apigateway.approval.exception;

/**
 * public class BadApprovalRequestException.
 *
 */
public class BadApprovalRequestException extends Exception {

	private static final long serialVersionUID = 2612630962706465083L;

	/** The message. */
	private String message;
	
	/**
	 * Instantiates a new bad approval request exception.
	 *
	 * @param message the message
	 */
	public BadApprovalRequestException(String message) {
		super(message);
		// Kept separately so toString yields the bare message without the class name prefix that
		// Throwable adds.
		this.message = message;
	}
	
	/**
	 * Instantiates a new bad approval request exception.
	 *
	 * @param cause the cause
	 */
	public BadApprovalRequestException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Overriding toString
	 * @return the message given at construction, or null if none was given
	 */
	@Override
	public String toString() {
		return this.message;
	}
}
