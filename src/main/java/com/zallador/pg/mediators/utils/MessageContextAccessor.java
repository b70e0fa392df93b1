/*
 * Holds a stage key and a Synapse message context that the REST, SOAP and WebSocket readers and
 * writers share. The stage key decides whether the request or the response side is accessed; when
 * the key is null, the context's own response flag decides. Payload access depends on the
 * context's subtype. Status code and message live as context properties: they are read with
 * defaults and written as a pair.
 */
package com.zallador.pg.mediators.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.synapse.MessageContext;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.context.AbstractGatewayMessageContext;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.MessageContextUtils;

/**
 * Common part of the readers and writers that expose a message to the policies of a processing stage
 * (request or response side, chosen by the stage key).
 */
public abstract class MessageContextAccessor {

    /**
     * Any non-null key outside this set, such as "requestProcessing", is treated as the request
     * side.
     */
    private static final Set<String> RESPONSE_STAGES = new HashSet<String>(Arrays.asList("responseProcessing",
            "postProcessing", "responseFaultProcessing", "errorProcessing", "conditionalErrorProcessing"));

    /**
     * Every error stage is also in RESPONSE_STAGES, so error stages always read and write the
     * response side.
     */
    private static final Set<String> ERROR_STAGES = new HashSet<String>(Arrays.asList("responseFaultProcessing",
            "errorProcessing", "conditionalErrorProcessing"));

    protected final String stageKey;

    protected final MessageContext synCtx;

    protected MessageContextAccessor(String stageKey, MessageContext synCtx) {
        this.stageKey = stageKey;
        this.synCtx = synCtx;
    }

    /**
     * @return true for the stages that process the response (or the error response)
     */
    public static boolean isResponseStage(String stageKey) {
        return stageKey != null && RESPONSE_STAGES.contains(stageKey);
    }

    public static boolean isErrorProcessingStage(String stageKey) {
        return stageKey != null && ERROR_STAGES.contains(stageKey);
    }

    protected boolean isResponseStage() {
        // The context's own direction is used only when the key is null. A non-null key that is
        // not a response stage means the request side even if the context is a response.
        return isResponseStage(stageKey) || (stageKey == null && synCtx.isResponse());
    }

    /**
     * @return the payload of the side of the stage, null when there is none
     */
    protected IContent getContent() {
        // This context type holds request and response payloads separately, chosen by side. A
        // GatewayMessageContext has a single content regardless of stage, and any other context
        // type gives null.
        if (synCtx instanceof AbstractGatewayMessageContext) {
            AbstractGatewayMessageContext ctx = (AbstractGatewayMessageContext) synCtx;
            return isResponseStage() ? ctx.getResponseContent() : ctx.getRequestContent();
        }
        if (synCtx instanceof GatewayMessageContext) {
            return ((GatewayMessageContext) synCtx).createContent();
        }
        return null;
    }

    protected void setContent(IContent content) throws Exception {
        // Mirrors getContent. For other context types nothing is stored.
        if (synCtx instanceof AbstractGatewayMessageContext) {
            AbstractGatewayMessageContext ctx = (AbstractGatewayMessageContext) synCtx;
            if (isResponseStage()) {
                ctx.setResponseContent(content);
            } else {
                ctx.setRequestContent(content);
            }
        } else if (synCtx instanceof GatewayMessageContext) {
            ((GatewayMessageContext) synCtx).setContent(content);
        }
    }

    protected IContent createContent(String contentType, byte[] data) {
        // The factory bean is looked up on each call; without it, null is returned and the payload
        // is set to null by callers that pass this on.
        IContentFactory factory = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
        return factory == null ? null : factory.createContent(contentType, data);
    }

    protected String getContentType() {
        // The payload's own type wins, and the "ContentType" property is used only when there is
        // no content or it has no type.
        IContent content = getContent();
        if (content != null && content.getContentType() != null) {
            return content.getContentType();
        }
        Object type = MessageContextUtils.getProperty(synCtx, "ContentType");
        return type == null ? null : type.toString();
    }

    public int getStatusCode() {
        Object code = MessageContextUtils.getProperty(synCtx, HTTPConstants.MC_HTTP_STATUS_CODE);
        // An Integer is used as is, while other values are trimmed and parsed, so " 404 " gives
        // 404. A missing or unparsable value such as "abc" gives 200.
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code != null) {
            try {
                return Integer.parseInt(code.toString().trim());
            } catch (NumberFormatException e) {
                // not a number: the default below
            }
        }
        return HttpStatus.SC_OK;
    }

    public String getStatusMessage() {
        Object message = MessageContextUtils.getProperty(synCtx, HTTPConstants.MC_HTTP_STATUS_MESSAGE);
        // Without a stored message, the standard text of the code is used, for example 404 gives
        // "Not Found".
        return message == null ? HttpStatus.getStatusText(getStatusCode()) : message.toString();
    }

    /**
     * Sets the status; a null code leaves the status as it is, a null message is derived from the code.
     */
    public void writeStatus(Integer statusCode, String statusMessage) {
        // A null code also drops any message given, so the message is never written alone.
        if (statusCode == null) {
            return;
        }
        synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, statusCode);
        // An empty message is treated like null and replaced by the standard text of the code.
        synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
                statusMessage == null || statusMessage.isEmpty() ? HttpStatus.getStatusText(statusCode) : statusMessage);
    }
}
