package com.zallador.pg.mediators.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.synapse.MessageContext;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.RuntimeHttpUtils;

/**
 * Reads the request (or, in a response stage, the response) of a REST message.
 */
public class MessageContextRestReader extends MessageContextAccessor {

    public MessageContextRestReader(String stageKey, MessageContext synCtx) {
        super(stageKey, synCtx);
    }

    /**
     * @return a copy of the headers of the side of the stage
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = isResponseStage() ? RuntimeHttpUtils.getResponseHeaders(synCtx)
                : RuntimeHttpUtils.getRequestHeaders(synCtx);
        return headers == null ? new HashMap<String, String>() : new HashMap<String, String>(headers);
    }

    /**
     * @return the Set-Cookie values of the response
     */
    @SuppressWarnings("unchecked")
    public List<String> getCookies() {
        Object cookies = synCtx.getProperty("SET_COOKIES_HEADERS");
        return cookies instanceof List ? new ArrayList<String>((List<String>) cookies) : null;
    }

    /**
     * @return the payload as text, null when there is none
     */
    public String getPayload() {
        IContent content = getContent();
        if (content == null) {
            return null;
        }
        String text = content.getAsString();
        return text == null || text.isEmpty() ? null : text;
    }

    /**
     * @return the payload as held (bytes or stream), null when there is none
     */
    public Object getPayloadObject() {
        IContent content = getContent();
        return content == null ? null : content.getContent();
    }

    public String getPath() {
        return synCtx instanceof RestMessageContext ? ((RestMessageContext) synCtx).getResourcePath() : null;
    }

    public String getHttpMethod() {
        return synCtx instanceof RestMessageContext ? ((RestMessageContext) synCtx).getMethodType() : null;
    }
}
