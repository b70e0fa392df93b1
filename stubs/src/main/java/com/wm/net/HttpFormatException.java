// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.net;

import java.io.IOException;

/**
 * A request the server refuses, with the HTTP status code to answer.
 */
public class HttpFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    private final Class<?> bundleClass;
    private final String bundleKey;
    private final int code;

    public HttpFormatException(Class<?> bundleClass, String bundleKey, String detail, int code) {
        super(bundleKey + (detail == null || detail.isEmpty() ? "" : ": " + detail));
        this.bundleClass = bundleClass;
        this.bundleKey = bundleKey;
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
