/*
 * Describes an API-key security scheme by the key's name and its location, fixing the inherited
 * type to "apiKey". The two-argument constructor chains to the no-argument one, so the type is set
 * there too.
 */
package com.zallador.apigateway.api.model.rest;

public class ApiKeyAuthDefinition extends AbstractSecuritySchemeDefinition {
    public static final String TYPE_API_KEY = "apiKey";

    private String name;
    private String in;

    public ApiKeyAuthDefinition() {
        type = TYPE_API_KEY;
    }

    public ApiKeyAuthDefinition(String name, String in) {
        this();
        this.name = name;
        this.in = in;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }
}
