/*
 * Gathers application fields through chainable setters, and buildToken copies them into a new
 * PortalApplication. Each call to buildToken creates a separate PortalApplication, and any field
 * that was never set is passed on as null.
 */
package com.zallador.apigateway.acdl.base.mapper;

import com.zallador.apigateway.model.accesstoken.PortalApplication;
import com.zallador.apigateway.model.accesstoken.Property;

import java.util.List;

public class AccessTokenBuilder {

    private String id;
    private String name;
    private String description;
    private String appId;
    private String owner;
    private String type;
    private List<Property> properties;

    public PortalApplication buildToken() {

        PortalApplication token = new PortalApplication();

        token.setName(name);
        token.setDescription(description);
        token.setAppId(appId);
        // The owner value is stored as the token's user id.
        token.setUserId(owner);
        token.setType(type);
        token.setAccessTokenDetails(properties);
        token.setId(id);
        return token;
    }


    public AccessTokenBuilder withId(String id) {
        this.id = id;
        return this;
    }



    public AccessTokenBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public AccessTokenBuilder withDescription(String description) {
        this.description = description;
        return this;
    }

    public AccessTokenBuilder withAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public AccessTokenBuilder withType(String type) {
        this.type = type;
        return this;
    }

    public AccessTokenBuilder withOwner(String owner) {
        this.owner = owner;
        return this;
    }

    /**
     * The list reference is kept as given, with no copy made here, so the caller's later changes
     * to it are still visible when buildToken runs.
     */
    public AccessTokenBuilder withAccessTokenDetails(List<Property> properties) {
        this.properties = properties;
        return this;
    }
}
