// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.client;

/**
 * Failure of a service invoked on a remote host server.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
