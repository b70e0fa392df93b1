/*
 * Produces the index keys for a URL alias cache entry: the alias's API id as the only key, or no
 * keys when the alias or its API id is null.
 */
package com.zallador.apigateway.core.alias;

import com.zallador.apigateway.api.model.administration.URLAliasSettings;
import com.zallador.apigateway.api.model.cache.Mapper;

import java.util.Collection;
import java.util.Collections;

/**
 * Mapper for {@link URLAliasSettings} to apiId.
 */
public class ApiToUrlAliasMapper implements Mapper<URLAliasSettings> {
    
    @Override
    public Collection<String> index(URLAliasSettings obj) {
        // Index the API id
        if (obj != null && obj.getApiId() != null) {
            return Collections.singletonList(obj.getApiId());
        }
        return Collections.emptyList();
    }
}
