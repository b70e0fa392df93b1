// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

/**
 * Refusal of access to a host resource.
 */
public class AccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public AccessException(String message) {
        super(message);
    }
}
