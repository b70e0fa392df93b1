// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.net;

/**
 * Answers an HTTP authentication challenge from a server.
 */
public interface AuthenticationHandler {

    boolean canProcess(String authHdr);

    String getHttpAuth(String authHeader);

    String getHttpAuth(String authHeader, String nextHeader);

    boolean needKeepAlive();

    void tearDown();
}
