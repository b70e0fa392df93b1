// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util;

/**
 * A host exception whose message is meant for the user; built here from a cause, whose message it
 * takes.
 */
public class LocalizedException extends Exception {

    private static final long serialVersionUID = 1L;

    public LocalizedException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
