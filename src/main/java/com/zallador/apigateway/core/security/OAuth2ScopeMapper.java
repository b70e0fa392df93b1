/*
 * Turns a GatewayScope into the keys it is indexed under, namely its API scope names, and yields
 * an empty list when the scope or its list is null.
 */
package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.solution.GatewayScope;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Mapper for indexing OAuth2Scopes for GatewayScope
 */
public class OAuth2ScopeMapper implements Mapper<GatewayScope> {
    /** {@inheritDoc} */
    @Override
    public Collection<String> index(GatewayScope value) {
        // A null value gets no index keys rather than failing.
        if (value == null) {
            return Collections.emptyList();
        }
        List<String> apiScopes = value.getApiScopes();
        if (apiScopes == null) {
            return Collections.emptyList();
        }
        // Returned unchanged, so duplicate names are not removed.
        return apiScopes;
    }
}
