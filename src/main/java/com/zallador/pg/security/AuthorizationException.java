/*
 * Unchecked exception for denied authorization; CODE gives callers the HTTP 401 status.
 */
package com.zallador.pg.security;

public class AuthorizationException extends RuntimeException {
	private static final long serialVersionUID = 6697925593112139744L;
	public final static int CODE = 401;
	
	public AuthorizationException(String message) {
		super(message);
	}

}
