package com.zallador.pg.mediators.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;

/**
 * Writes a WebSocket message. The message is kept under "message" (read back by the listener) and
 * under "textMessage" or "binaryMessage" by its kind. A null value leaves the part as it is.
 */
public class MessageContextWebSocketWriter extends MessageContextAccessor {

    public MessageContextWebSocketWriter(String stageKey, MessageContext synCtx) {
        super(stageKey, synCtx);
    }

    public void writeHeaders(Map<String, String> headers) {
        if (headers != null) {
            synCtx.setProperty("TRANSPORT_HEADERS", new HashMap<String, String>(headers));
        }
    }

    public void writePayload(String payload) {
        if (payload == null) {
            return;
        }
        synCtx.setProperty("message", payload);
        synCtx.setProperty("textMessage", payload);
        synCtx.setProperty("binaryMessage", null);
        synCtx.setProperty("messageType", "Text");
    }

    public void writePayloadObject(Object payloadObject) {
        if (payloadObject == null) {
            return;
        }
        if (payloadObject instanceof String) {
            writePayload((String) payloadObject);
            return;
        }
        synCtx.setProperty("message", payloadObject);
        synCtx.setProperty("binaryMessage", payloadObject);
        synCtx.setProperty("textMessage", null);
        synCtx.setProperty("messageType", "Binary");
    }
}
