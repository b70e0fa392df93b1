/*
 * Generic result holder with a success flag, a message and an optional payload of type T; the flag
 * and message setters return this, so calls can be chained.
 */
package com.zallador.apigateway.cloud;

public class Status<T> {

	private boolean isSucceeded;
	private String statusMessage;
	private T data;

	/**
	 * Leaves the flag false and the message and data null, so it reads as a failure.
	 */
	public Status() {
	}

	public Status(boolean status, String message) {
		setSucceeded(status);
		setStatusMessage(message);
	}

	public final String getStatusMessage() {
		return statusMessage;
	}

	public final boolean isSucceeded() {
		return isSucceeded;
	}

	public final Status<T> setStatusMessage(String message) {
		this.statusMessage = message;
		return this;
	}

	public final Status<T> setSucceeded(boolean status) {
		this.isSucceeded = status;
		return this;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
