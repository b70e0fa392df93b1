package com.zallador.pg.content;

import org.apache.synapse.MessageContext;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.context.AbstractGatewayMessageContext;
import com.zallador.pg.context.GatewayMessageContext;

/**
 * Helpers to put payload content on a message context.
 */
public final class ContentHandlerUtils {

    /** Property under which the request content is kept on contexts other than AbstractGatewayMessageContext. */
    public static final String REQUEST_CONTENT_PROPERTY = "pg.request.content";

    private ContentHandlerUtils() {
    }

    /**
     * Sets the request content of the message, whatever its direction.
     *
     * @throws IllegalStateException when the message context refuses the content
     */
    public static void setRequestContent(MessageContext messageContext, IContent content) {
        if (messageContext instanceof AbstractGatewayMessageContext) {
            ((AbstractGatewayMessageContext) messageContext).setRequestContent(content);
        } else if (messageContext instanceof GatewayMessageContext && !messageContext.isResponse()) {
            try {
                ((GatewayMessageContext) messageContext).setContent(content);
                messageContext.setProperty(REQUEST_CONTENT_PROPERTY, content);
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        } else if (messageContext != null) {
            messageContext.setProperty(REQUEST_CONTENT_PROPERTY, content);
        }
    }

    /**
     * @return the request content of the message, null when it has none
     */
    public static IContent getRequestContent(MessageContext messageContext) {
        if (messageContext instanceof AbstractGatewayMessageContext) {
            return ((AbstractGatewayMessageContext) messageContext).getRequestContent();
        }
        Object content = messageContext == null ? null : messageContext.getProperty(REQUEST_CONTENT_PROPERTY);
        return content instanceof IContent ? (IContent) content : null;
    }
}
