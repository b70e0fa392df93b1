package com.zallador.pg.mediators.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;

import com.zallador.pg.utils.MessageContextUtils;

/**
 * Reads a WebSocket message: the headers of the connection request, and the message as text or as
 * binary data.
 */
public class MessageContextWebSocketReader extends MessageContextAccessor {

    public MessageContextWebSocketReader(String stageKey, MessageContext synCtx) {
        super(stageKey, synCtx);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getHeaders() {
        Map<String, String> result = new HashMap<String, String>();
        Object headers = MessageContextUtils.getProperty(synCtx, "TRANSPORT_HEADERS");
        if (headers instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) headers).entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    result.put(e.getKey().toString(), e.getValue().toString());
                }
            }
        }
        return result;
    }

    /**
     * @return the text message, null for a binary message
     */
    public String getPayload() {
        Object text = synCtx.getProperty("textMessage");
        if (text != null) {
            return text.toString();
        }
        Object message = synCtx.getProperty("message");
        return message instanceof String ? (String) message : null;
    }

    /**
     * @return the binary message, null for a text message
     */
    public Object getBinaryMessage() {
        Object binary = synCtx.getProperty("binaryMessage");
        if (binary != null) {
            return binary;
        }
        Object message = synCtx.getProperty("message");
        return message instanceof String ? null : message;
    }
}
