package com.zallador.pg.mediators.utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.synapse.MessageContext;

import com.zallador.pg.utils.MessageContextUtils;

/**
 * Reads the SOAP message of a stage: the transport headers, the envelope (as text and as object) and
 * the status.
 */
public class MessageContextSoapReader extends MessageContextAccessor {

    public MessageContextSoapReader(String stageKey, MessageContext synCtx) {
        super(stageKey, synCtx);
    }

    /**
     * @return a copy of the transport headers of the message
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getHeaders() {
        Map<String, String> result = new HashMap<String, String>();
        org.apache.axis2.context.MessageContext axis2Ctx = MessageContextUtils.getAxis2Context(synCtx);
        Object headers = axis2Ctx == null ? synCtx.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS)
                : axis2Ctx.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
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
     * @return the SOAP envelope as text, null when there is none
     */
    public String getPayload() {
        SOAPEnvelope envelope = synCtx.getEnvelope();
        return envelope == null ? null : envelope.toString();
    }

    /**
     * @return the SOAP envelope
     */
    public Object getPayloadObject() {
        return synCtx.getEnvelope();
    }
}
