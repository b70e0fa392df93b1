// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

/**
 * The HTTP method of a request is not allowed for its resource (status 405).
 */
public class MethodNotAllowedException extends AccessException {

    private static final long serialVersionUID = 1L;

    public MethodNotAllowedException() {
        super("Method Not Allowed");
    }
}
