package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.jwt.JWTRSTokenValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Validates an OAuth2 access token in JWT form whose signature a JWT strategy already verified:
 * the token's scopes must grant the requested resource, and its audience (when it has one) must be
 * accepted for the request.
 */
public class OAuth2JWTTokenValidator implements TokenValidator<OAuth2ValidationResponse, OpaqueOAuth2AccessToken, String> {

    @Override
    public OAuth2ValidationResponse validate(OpaqueOAuth2AccessToken accessToken) {
        AuthStrategyResponse verified = accessToken.getPrevAuthStrategyResponse();
        if (verified == null || !verified.isAuthenticated()) {
            return new OAuth2ValidationResponse(null, accessToken.getAccessToken(), null, null, null, false, null, null);
        }
        ClaimsSet claimsSet = verified.getClaimsSet();
        List<String> tokenScopes = OAuth2TokenValidator.getScopes(claimsSet);
        List<String> tokenAudiences = OAuth2TokenValidator.getAudience(claimsSet);
        String audience = null;
        boolean valid;
        if (!tokenAudiences.isEmpty()) {
            audience = JWTRSTokenValidator.matchAPIAudience(tokenAudiences, tokenScopes, accessToken.getIdentityContext(),
                    accessToken.getSupplierContext(), accessToken.getAudience(), accessToken.getAuthServerAlias());
            valid = audience != null && matchScope(tokenScopes, accessToken.getSupplierContext(), accessToken.getIdentityContext());
        } else {
            valid = matchScope(tokenScopes, accessToken.getSupplierContext(), accessToken.getIdentityContext());
        }
        return new OAuth2ValidationResponse(claimsSet, verified.getIncomingToken(), tokenScopes, verified.getUserName(),
                verified.getClientId(), valid, verified.getUserId(), audience);
    }

    /**
     * True when one of the token's scopes is mapped (through an OAuth scope mapping) to an API
     * scope that covers the requested resource.
     */
    public static boolean matchScope(List<String> tokenScopes, SupplierContext supplierContext, IdentityContext identityContext) {
        String requestUri = OAuth2TokenValidator.getRequestUri(identityContext);
        if (tokenScopes == null || supplierContext == null || requestUri == null) {
            return false;
        }
        for (String tokenScope : tokenScopes) {
            for (GatewayScope scope : findGatewayScopes(ReverseIndexType.oAuth2ScopeName, tokenScope, supplierContext)) {
                if (coversRequest(scope, requestUri, supplierContext)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The OAuth scope mappings the reverse index lists under the key. */
    public static List<GatewayScope> findGatewayScopes(ReverseIndexType indexType, String key, SupplierContext supplierContext) {
        if (key == null) {
            return Collections.emptyList();
        }
        Collection<?> ids = supplierContext.getSupplier(indexType, Collection.class).apply(key);
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<GatewayScope> scopes = new ArrayList<>();
        for (Object id : ids) {
            GatewayScope scope = supplierContext.getSupplier(GatewayEntityType.GATEWAY_SCOPE, GatewayScope.class)
                    .apply(Objects.toString(id));
            if (scope != null) {
                scopes.add(scope);
            }
        }
        return scopes;
    }

    /**
     * True when the token's scopes grant the mapping: they hold its name, or one of the
     * authorization server scopes it requires from the given server.
     */
    public static boolean isGrantedBy(GatewayScope scope, List<String> tokenScopes, String authServerAlias) {
        if (tokenScopes.contains(scope.getScopeName())) {
            return true;
        }
        for (GatewayScope.AuthServerScope required : scope.getRequiredAuthScopes()) {
            if (tokenScopes.contains(required.getScopeName())
                    && (authServerAlias == null || authServerAlias.equals(required.getAuthServerAlias()))) {
                return true;
            }
        }
        return false;
    }

    /** True when an API scope of the mapping has a resource pattern that matches the request. */
    public static boolean coversRequest(GatewayScope scope, String requestUri, SupplierContext supplierContext) {
        if (requestUri == null) {
            return false;
        }
        for (String apiScope : scope.getApiScopes()) {
            OAuth2Scope oAuth2Scope = supplierContext.getSupplier(GatewayEntityType.OAUTH2SCOPE, OAuth2Scope.class).apply(apiScope);
            if (oAuth2Scope == null || oAuth2Scope.getValues() == null) {
                continue;
            }
            for (String pattern : oAuth2Scope.getValues()) {
                try {
                    if (pattern != null && Pattern.compile(pattern).matcher(requestUri).find()) {
                        return true;
                    }
                } catch (PatternSyntaxException e) {
                    // a value that is not a pattern covers nothing
                }
            }
        }
        return false;
    }
}
