// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util;

/** A failure inside the host server. */
public class ServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
