package com.zallador.apigateway.api.model;

public class Token {
    /**
     * A bearer token: the raw string as received and its parsed form (e.g. a JWT claims object).
     */
    private final String value;
    private final Object token;

    public Token(String value, Object token) {
        this.value = value;
        this.token = token;
    }

    /**
     * The parsed form, or null when the token could not be parsed.
     */
    public Object getToken() {
        return token;
    }

    /**
     * Class of the parsed form, which tells what kind of token this is; null when not parsed.
     */
    public Class getTokenClass() {
        return token != null ? token.getClass() : null;
    }

    @Override
    public String toString() {
        return value;
    }
}
