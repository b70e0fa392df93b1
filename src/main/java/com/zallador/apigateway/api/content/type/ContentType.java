package com.zallador.apigateway.api.content.type;

/**
 * Content types used by content handler.
 */
public enum ContentType {
    /**
     * The content kinds a content handler can be selected by.
     */
    XML, JSON, REGEX,NOCONTENT;

}
