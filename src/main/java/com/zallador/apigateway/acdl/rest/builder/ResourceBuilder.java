/*
 * Builds a Resource from the inherited base values and a path. Text setters convert their input
 * with createI18NString, and withKey parses its text as a UUID before createResource reads the
 * fields.
 */
package com.zallador.apigateway.acdl.rest.builder;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.model.api.Resource;

import java.util.UUID;

public class ResourceBuilder extends AbstractBuilder {
    
    /**
     * The field is protected rather than private, so subclasses can read or set the path directly
     * without calling withPath.
     */
    protected String path;
    
    public ResourceBuilder withPath(String path) {
        this.path = path;
        return this;
    }
    
    public Resource createResource() {
        return new Resource(id, name, shortDescription, longDescription, null, null, null, centraSiteKey, path);
    }
    
    @Override
    public ResourceBuilder withLongDescription(String longDescription) {
        return (ResourceBuilder)super.withLongDescription(createI18NString(longDescription));
    }
    
    @Override
    public ResourceBuilder withShortDescription(String shortDescription) {
        return (ResourceBuilder)super.withShortDescription(createI18NString(shortDescription));
    }
    
    @Override
    public ResourceBuilder withName(String name) {
        return (ResourceBuilder)super.withName(createI18NString(name));
    }
    
    @Override
    public ResourceBuilder withKey(String key) {
        // A null key makes UUID.fromString throw NullPointerException, and the old key is kept.
        this.centraSiteKey = UUID.fromString(key);
        return this;
    }
}
