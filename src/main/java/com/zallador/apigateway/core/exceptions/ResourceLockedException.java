/*
 * Checked exception for a locked resource; toString returns only the message, without the
 * class-name prefix Throwable adds.
 */
package com.zallador.apigateway.core.exceptions;

public class ResourceLockedException extends Exception {

    private static final long serialVersionUID = -321808344920157010L;

    private String message;

    public static final int CODE = 423;

    public ResourceLockedException(String message) {
        super(message);
        this.message = message;
    }

    public String toString() {
        return this.message;
    }
}
