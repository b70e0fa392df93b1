package com.zallador.apigateway.api.content.type;

import org.apache.synapse.MessageContext;

/**
 * Each handler performs one task on one content object.
 */
public interface IContentHandler {

    /**
     * Handle a content handling task.
     *
     * @param synCtx Synapse context
     * @param content Content object
     */
    void handle(MessageContext synCtx, IContent content);
}
