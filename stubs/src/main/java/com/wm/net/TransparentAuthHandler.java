// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.net;

/**
 * An authentication handler that relays the challenge to the calling client.
 */
public interface TransparentAuthHandler extends AuthenticationHandler {
}
