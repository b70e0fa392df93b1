// Stand-in for the host server's licence class (not served by any registry): only the members this project calls.
// Licence stand-in: it always answers unlicensed.
package com.wm.app.b2b.server.lic;

import java.util.Collections;
import java.util.List;

/**
 * The host's licence key. This stand-in host has no licence key: it lists no components and the
 * API gateway component licenses nothing.
 */
public final class KeyInfo {

    private static final String API_GATEWAY_COMPONENT = "APIGateway";

    private KeyInfo() {
    }

    /** The components of the licence key: none. */
    public static List<ComponentInfo> getComponentInfo() {
        return Collections.emptyList();
    }

    /** The API gateway component; with no licence key it licenses no feature. */
    public static ComponentInfo getApiGatewayComponentInfo() {
        return new ComponentInfo(API_GATEWAY_COMPONENT);
    }
}
