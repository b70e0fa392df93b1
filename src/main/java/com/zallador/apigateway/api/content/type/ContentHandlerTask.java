/*
 * Kinds of payload work used to pick a content handler.
 */
package com.zallador.apigateway.api.content.type;

public enum ContentHandlerTask {

    PAYLOAD_IDENTIFICATION, PAYLOAD_TRANSFORMATION, PAYLOAD_VALIDATION, PAYLOAD_MASKING;

}
