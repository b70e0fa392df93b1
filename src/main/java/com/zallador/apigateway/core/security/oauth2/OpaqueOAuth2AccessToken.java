package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;

/**
 * An access token to validate through the authorization server (introspection), with the request
 * it was sent with. When an earlier strategy already validated the token, its response is carried
 * along and reused.
 */
public class OpaqueOAuth2AccessToken {

    private final String accessToken;
    private final String authServerAlias;
    private final String audience;
    private final IdentityContext identityContext;
    private final SupplierContext supplierContext;
    private final AuthStrategyResponse prevAuthStrategyResponse;

    public OpaqueOAuth2AccessToken(String accessToken, String authServerAlias, String audience,
                                   IdentityContext identityContext, SupplierContext supplierContext,
                                   AuthStrategyResponse prevAuthStrategyResponse) {
        this.accessToken = accessToken;
        this.authServerAlias = authServerAlias;
        this.audience = audience;
        this.identityContext = identityContext;
        this.supplierContext = supplierContext;
        this.prevAuthStrategyResponse = prevAuthStrategyResponse;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthServerAlias() {
        return authServerAlias;
    }

    /** The audience the strategy requires, or null. */
    public String getAudience() {
        return audience;
    }

    public IdentityContext getIdentityContext() {
        return identityContext;
    }

    public SupplierContext getSupplierContext() {
        return supplierContext;
    }

    public AuthStrategyResponse getPrevAuthStrategyResponse() {
        return prevAuthStrategyResponse;
    }
}
