// Stand-in for the host server's health indicator exception (not served by any registry): only the members this project calls.
package com.zallador.is.health;

public class SagHealthIndicatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public SagHealthIndicatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
