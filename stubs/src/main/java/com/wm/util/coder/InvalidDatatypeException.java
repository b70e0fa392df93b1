// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util.coder;

/** A value that the coder cannot write or read. */
public class InvalidDatatypeException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidDatatypeException(String message) {
        super(message);
    }

    public InvalidDatatypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
