// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

/**
 * Failure of an operation on a listener (port) of the host.
 */
public class ServerListenerException extends Exception {

    private static final long serialVersionUID = 1L;
}
