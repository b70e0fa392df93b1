package com.zallador.pg.http;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;

/**
 * Keeps the state a HTTP message had when it was received (its properties, with a copy of the
 * transport headers), so that the original sender's request can be told apart from the changes
 * that mediation makes later on. The handler is stored on the message context under the key
 * "messageSerializationHandlerKey".
 */
public class PGMessageSerializationHandlerHttp {

    private Map<String, Object> initialSenderContext = Collections.emptyMap();

    /**
     * Takes a snapshot of the message context's properties. Map values (such as the transport
     * headers) are copied, so later changes to them don't alter the snapshot.
     */
    @SuppressWarnings("unchecked")
    public void saveInitialSenderContext(MessageContext msgCtx) {
        Map<String, Object> snapshot = new HashMap<>();
        for (Object key : msgCtx.getPropertyKeySet()) {
            String name = String.valueOf(key);
            Object value = msgCtx.getProperty(name);
            if (value instanceof Map) {
                value = new HashMap<>((Map<Object, Object>) value);
            }
            snapshot.put(name, value);
        }
        initialSenderContext = Collections.unmodifiableMap(snapshot);
    }

    /**
     * @return the properties the message had when it was received (empty before the snapshot).
     */
    public Map<String, Object> getInitialSenderContext() {
        return initialSenderContext;
    }
}
