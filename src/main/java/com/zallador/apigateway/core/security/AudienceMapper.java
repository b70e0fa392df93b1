package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.solution.GatewayScope;

import java.util.Collection;
import java.util.Collections;

/**
 * Mapper for indexing GatewayScope by its audience
 */
public class AudienceMapper implements Mapper<GatewayScope> {

    /** {@inheritDoc} */
    @Override
    public Collection<String> index(GatewayScope value) {
        // A scope without an audience is not indexed.
        if (value == null || value.getAudience() == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(value.getAudience());
    }
}
