package com.zallador.apigateway.api.content.type;

/**
 * Parser types supported in content handler.
 */
public enum ParserTypes {
    /**
     * The forms content can be parsed from: bytes, stream or string.
     */
    BYTES, STREAM, STRING;
}
