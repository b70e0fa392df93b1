/*
 * Adapts the inherited builder for components: name and long description pass through
 * createI18NString, and the key is parsed into a UUID that is stored in the inherited
 * centraSiteKey field.
 */
package com.zallador.apigateway.acdl.rest.builder;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;

import java.util.UUID;

public class ComponentsBuilder extends AbstractBuilder {
    
    @Override
    public ComponentsBuilder withLongDescription(String longDescription) {
        return (ComponentsBuilder)super.withLongDescription(createI18NString(longDescription));
    }
    
    @Override
    public ComponentsBuilder withName(String name) {
        return (ComponentsBuilder)super.withName(createI18NString(name));
    }

    @Override
    public ComponentsBuilder withKey(String key) {
        this.centraSiteKey = UUID.fromString(key);
        return this;
    }
}
