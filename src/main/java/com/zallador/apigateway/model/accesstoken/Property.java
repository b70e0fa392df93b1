package com.zallador.apigateway.model.accesstoken;

import com.zallador.apigateway.api.model.GatewaySecret;

import java.util.ArrayList;
import java.util.List;

/**
 * One access token detail sent to the portal: a name/value pair, or a typed group (API key, OAuth2,
 * JWT) of such pairs.
 */
public class Property {

    /** The kind of credential a property group describes. */
    public enum Type {
        APIKey,
        OAuth2,
        JWT
    }

    private String name;
    private String value;
    private Type type;
    private List<Property> properties = new ArrayList<>();

    public Property() {
        // Default constructor
    }

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** A property holding the plain value of a secret (null for no secret). */
    public Property(String name, GatewaySecret secret) {
        this(name, secret == null ? null : secret.getSecret());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }
}
