package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.cache.Mapper;

import java.util.Collection;
import java.util.Collections;

/**
 * Mapper for indexing aliases by their name
 */
public class AliasNameMapper implements Mapper<Alias> {

    /** {@inheritDoc} */
    @Override
    public Collection<String> index(Alias value) {
        // An alias without a name is not indexed.
        if (value == null || value.getName() == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(value.getName());
    }
}
