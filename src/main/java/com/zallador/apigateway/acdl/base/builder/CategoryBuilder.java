/*
 * Builds a Category from the inherited name plus a UUID key and a source string set on this
 * builder.
 */
package com.zallador.apigateway.acdl.base.builder;

import com.zallador.apigateway.model.api.Category;

import java.util.UUID;

public class CategoryBuilder extends AbstractBuilder {


    /**
     * This field shadows the parent's centraSiteKey; build reads this one, which only
     * withCentraSiteKey sets.
     */
    private UUID centraSiteKey;
    private String source;

    public CategoryBuilder withId(String id)
    {
        this.id = id;
        return this;
    }
    
     @Override
    public CategoryBuilder withName(String name)
    {
        // The cast holds because the parent setter returns this.
        return (CategoryBuilder) super.withName(name);
    }

    public CategoryBuilder withCentraSiteKey(UUID centraSiteKey)
    {
        this.centraSiteKey = centraSiteKey;
        return this;
    }

    public CategoryBuilder withSource(String source)
    {
        this.source = source;
        return this;
    }

    public Category build()
    {
        return new Category(name, centraSiteKey, source);
    }
}
