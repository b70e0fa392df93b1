package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.core.manager.OAuth2ScopeManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Function;

/**
 * Mapper for indexing resource URIs for GatewayScope
 */
public class ResourceURIMapper implements Mapper<GatewayScope> {
    private final Function<String, OAuth2Scope> oAuth2ScopeSupplier;

    /**
     * Creates a new instance of ResourceURIMapper.
     *
     * @param oAuth2ScopeSupplier
     *            Function used for retrieving OAuth2Scope values
     */
    public ResourceURIMapper(final Function<String, OAuth2Scope> oAuth2ScopeSupplier) {
        // A null supplier falls back to the default lookup, so the field is never null.
        this.oAuth2ScopeSupplier = oAuth2ScopeSupplier != null ? oAuth2ScopeSupplier : getOAuth2ScopeSupplier();
    }

    /**
     * Returns a Function that can be used to retrieve OAuth2Scope values.
     *
     * @return Function used for retrieving OAuth2Scope values. Never null.
     */
    public static Function<String, OAuth2Scope> getOAuth2ScopeSupplier() {
        // Each call looks the scope name up through the OAuth2ScopeManager persistence handler at
        // that moment, and casts the stored entity to OAuth2Scope.
        return (apiScope) -> OAuth2ScopeManager.getInstance().getPersistenceHandler().getEntity(apiScope);
    }

    /** {@inheritDoc} */
    @Override
    public Collection<String> index(GatewayScope value) {
        // A set, so a value shared by several scopes is indexed only once; iteration order is not
        // kept.
        Collection<String> scopeValues = new HashSet<>();
        for (String apiScope : value.getApiScopes()) {
            OAuth2Scope oauth2Scope = oAuth2ScopeSupplier.apply(apiScope);
            // Scope names the supplier cannot resolve add nothing to the index.
            if (oauth2Scope == null) {
                continue;
            }
            scopeValues.addAll(oauth2Scope.getValues());
        }
        return scopeValues;
    }
}
