// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util.coder;

/** Thrown when a coder meets a value it cannot encode or decode. */
public class InvalidDatatypeException extends java.io.IOException {

    private static final long serialVersionUID = 1L;

    public InvalidDatatypeException(String message) {
        super(message);
    }

    public InvalidDatatypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
