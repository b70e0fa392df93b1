// Stand-in for the host server's interface (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

/**
 * Decides whether an incoming HTTP request is to be handed to the API gateway.
 */
public interface APIGInvokeDecider {

    boolean isAPIGInvoke(HTTPState state);
}
