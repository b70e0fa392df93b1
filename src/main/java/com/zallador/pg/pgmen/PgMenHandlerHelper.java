package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.service.Service;
import com.zallador.pg.websocket.WebSocketMessageContext;

/**
 * Helpers for the runtime request handlers that feed the policy engine.
 */
public class PgMenHandlerHelper extends BasePgMenHandlerHelper {

    protected PgMenHandlerHelper() {
    }

    /**
     * Counts a WebSocket message of the context's API as one successful request, timed from the
     * start of the current invocation event when there is one.
     */
    public static void publishEvent(WebSocketMessageContext context) {
        if (context == null) {
            return;
        }
        Service service = context.getService();
        if (service == null) {
            return;
        }
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        long elapsed = sie == null ? 0 : System.currentTimeMillis() - sie.getCreationTime();
        MetricsRecorder.record(service.getApiId(), null, true, elapsed);
    }
}
