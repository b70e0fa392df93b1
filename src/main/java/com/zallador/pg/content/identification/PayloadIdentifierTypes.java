package com.zallador.pg.content.identification;

/**
 * The kinds of expression that identify a part of a payload.
 */
public enum PayloadIdentifierTypes {
    XPATH, JSONPATH, REGEX
}
