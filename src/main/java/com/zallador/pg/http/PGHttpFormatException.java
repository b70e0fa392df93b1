/*
 * An HTTP format exception that returns its own message from getMessage, and passes an empty
 * argument to the bundle-based parent.
 */
package com.zallador.pg.http;

import com.wm.net.HttpFormatException;

public class PGHttpFormatException extends HttpFormatException {

    private final String message;

    public PGHttpFormatException(Class bundleClass, String bundleKey, int code, String message) {
        super(bundleClass, bundleKey, "", code);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
