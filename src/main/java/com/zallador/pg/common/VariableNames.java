package com.zallador.pg.common;

/**
 * The kinds of message values a variable can name, as the second part of a variable such as
 * ${request.headers.Accept} or ${response.statusCode}.
 */
public enum VariableNames {
    headers,
    query,
    path,
    payload,
    httpMethod,
    statusCode,
    statusMessage,
    application;

    /**
     * @return true for the kinds a transformation may set (all but the identified application)
     */
    public boolean isWritable() {
        return this != application;
    }
}
