/*
 * Builds a Scope from the inherited name, long description and key plus an access token string,
 * and uses the text form of the key as the scope id.
 */
package com.zallador.apigateway.acdl.base.builder;

import com.zallador.apigateway.model.api.Scope;

import java.util.UUID;

public class ScopeBuilder extends AbstractBuilder {

    private String accessToken;

    @Override
    public ScopeBuilder withName(String name)
    {
        return (ScopeBuilder) super.withName(  createI18NString(name));
    }

    @Override
    public ScopeBuilder withLongDescription(String desc)
    {
        return (ScopeBuilder) super.withLongDescription(createI18NString(desc));
    }

    @Override
    public ScopeBuilder withKey(String key)
    {
        // A string that is not a UUID makes UUID.fromString throw IllegalArgumentException.
        this.centraSiteKey =UUID.fromString(key);
        return this;
    }

    public ScopeBuilder withAccessToken(String accessToken )
    {
        this.accessToken = accessToken;
        return this;

    }

    public Scope build()
    {
        final Scope scope = new Scope();
        // withKey must run before build; a null key throws NullPointerException here because it is
        // turned into the id.
        scope.setId(centraSiteKey.toString());
        scope.setName(name);
        scope.setLongDescription(longDescription);
        scope.setCentraSiteKey(centraSiteKey);
        scope.setAccessToken(accessToken);

        return scope;
    }
}
