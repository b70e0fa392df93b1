// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.lang.websvc;

/**
 * A web service endpoint alias with its transport.
 */
public class WSEndpoint {

    public static class TransportInfo {

        public enum TransportType {
            HTTP, HTTPS, JMS
        }
    }
}
