package com.zallador.apigateway.api.content.type;

/**
 * Content handler factory provides to handle different types of content and handlers.
 */
public interface IContentHandlerFactory {

    /**
     * Selects a handler from both the content object and the task to run.
     */
    IContentHandler getContentHandler(IContent content, ContentHandlerTask task);

}
