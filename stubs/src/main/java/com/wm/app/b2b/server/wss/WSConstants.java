// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.wss;

/**
 * Settings names (and defaults) of the host's web service stack.
 */
public final class WSConstants {

    /** Server setting: stream MTOM attachments instead of keeping the envelope in memory. */
    public static final String MTOM_STREAMING_ENABLE_KEY = "watt.server.SOAP.MTOMStreaming.enable";
    public static final String MTOM_STREAMING_ENABLE_DEFAULT_VALUE = "false";

    private WSConstants() {
    }
}
