package com.zallador.pg.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.zallador.apigateway.api.content.type.ContentHandlerTask;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandlerFactory;
import com.zallador.pg.content.identification.PayloadIdentifierTypes;
import com.zallador.pg.content.masking.DefaultPayloadMaskingHandler;

/**
 * Finds the handler of a payload for a task (the bean "ContentHandlingManager"). Registered factories
 * are asked first, in order; for payload masking the built-in handler of the content's kind (XML,
 * JSON, else text) is the fallback.
 */
public class ContentHandlingManager {

    private List<IContentHandlerFactory> handlerFactories = new ArrayList<IContentHandlerFactory>();

    public List<IContentHandlerFactory> getHandlerFactories() {
        return handlerFactories;
    }

    public void setHandlerFactories(List<IContentHandlerFactory> handlerFactories) {
        this.handlerFactories = handlerFactories == null ? new ArrayList<IContentHandlerFactory>() : handlerFactories;
    }

    /**
     * @return the handler of the content for the task, null when none applies (no content, or no
     *         handler for that task)
     */
    public Object getContentHandler(IContent content, ContentHandlerTask task) {
        if (content == null || task == null) {
            return null;
        }
        for (IContentHandlerFactory factory : handlerFactories) {
            Object handler = factory.getContentHandler(content, task);
            if (handler != null) {
                return handler;
            }
        }
        if (task == ContentHandlerTask.PAYLOAD_MASKING) {
            return new DefaultPayloadMaskingHandler(getIdentifierType(content));
        }
        return null;
    }

    /**
     * @return XPATH for XML content, JSONPATH for JSON content, REGEX for anything else
     */
    public static PayloadIdentifierTypes getIdentifierType(IContent content) {
        String type = content.getBaseContentType();
        if (type == null || type.isEmpty()) {
            type = content.getContentType();
        }
        type = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (type.contains("xml")) {
            return PayloadIdentifierTypes.XPATH;
        }
        if (type.contains("json")) {
            return PayloadIdentifierTypes.JSONPATH;
        }
        return PayloadIdentifierTypes.REGEX;
    }
}
