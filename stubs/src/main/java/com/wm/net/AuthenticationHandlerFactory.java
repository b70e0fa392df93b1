// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.net;

/**
 * Makes authentication handlers for the challenges it can process.
 */
public interface AuthenticationHandlerFactory {

    boolean canProcess(String authHdr);

    int getWeight();

    String getName();

    AuthenticationHandler create();
}
