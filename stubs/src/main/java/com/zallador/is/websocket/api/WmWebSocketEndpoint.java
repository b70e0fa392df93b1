// Stand-in for the host server's WebSocket API (not served by any registry): only the members this project calls.
package com.zallador.is.websocket.api;

/** An endpoint descriptor: a server endpoint has a creator, a client endpoint a listener. */
public final class WmWebSocketEndpoint {

    private final WmWebSocketCreator creator;
    private final WmWebSocketListener listener;

    public WmWebSocketEndpoint(WmWebSocketCreator creator, WmWebSocketListener listener) {
        this.creator = creator;
        this.listener = listener;
    }

    public WmWebSocketCreator getCreator() {
        return creator;
    }

    public WmWebSocketListener getListener() {
        return listener;
    }

    public boolean isServerEndpoint() {
        return creator != null;
    }
}
