// Stand-in for the host server's WebSocket API (not served by any registry): only the members this project calls.
package com.zallador.is.websocket.common;

import com.zallador.is.websocket.api.WmWebSocketCreator;
import com.zallador.is.websocket.api.WmWebSocketEndpoint;
import com.zallador.is.websocket.api.WmWebSocketListener;

public final class WmWebSocketFactory {

    private static final WmWebSocketEndPointManager MANAGER = new WmWebSocketEndPointManager();

    private WmWebSocketFactory() {
    }

    public static WmWebSocketEndpoint getWebSocketServerEndpoint(WmWebSocketCreator creator) {
        return new WmWebSocketEndpoint(creator, null);
    }

    public static WmWebSocketEndpoint getWebSocketClientEndpoint(WmWebSocketListener listener) {
        return new WmWebSocketEndpoint(null, listener);
    }

    public static WmWebSocketEndPointManager getWebSocketEndPointManager() {
        return MANAGER;
    }
}
