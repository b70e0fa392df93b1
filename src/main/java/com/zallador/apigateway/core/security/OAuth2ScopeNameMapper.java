package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.solution.GatewayScope;

import java.util.Collection;
import java.util.Collections;

/**
 * Mapper for indexing GatewayScope by its scope name
 */
public class OAuth2ScopeNameMapper implements Mapper<GatewayScope> {

    /** {@inheritDoc} */
    @Override
    public Collection<String> index(GatewayScope value) {
        // A scope without a name is not indexed.
        if (value == null || value.getScopeName() == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(value.getScopeName());
    }
}
