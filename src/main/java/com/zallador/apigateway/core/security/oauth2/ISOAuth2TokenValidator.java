/*
 * Turns an opaque OAuth2 access token into an OAuth2ValidationResponse along one of two paths.
 * With no earlier auth strategy response, the oAuth2Manager bean validates the token against the
 * request URI and auth server alias, and the response is built from the introspected claims,
 * scopes, resource owner and client id. With an earlier response, its claims and fields are
 * reused, and an audience check is added only when the claims carry audiences. Static helpers on
 * OAuth2TokenValidator, OAuth2JWTTokenValidator and JWTRSTokenValidator parse the claims and do
 * the matching.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.model.application.OAuth2AccessToken;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.jwt.JWTRSTokenValidator;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;

import java.util.List;

/**
 * Token validator implementation which validates the incoming token using introspection.
 */
public class ISOAuth2TokenValidator implements TokenValidator<OAuth2ValidationResponse, OpaqueOAuth2AccessToken, String> {

    @Override
    public OAuth2ValidationResponse validate(OpaqueOAuth2AccessToken accessToken) {
        // without a previous auth strategy response, validate the token and read its claims via the OAuth2 manager;
        // otherwise reuse the claims of the previous response
        if(accessToken.getPrevAuthStrategyResponse() == null) {
            // The manager is fetched from the bean registry by name on each call rather than held
            // in a field.
            IOAuth2Manager oAuth2Manager = (IOAuth2Manager)BeanConfigUtil.getInstance().getBean("oAuth2Manager");
            // A token that fails validation is never introspected and gets the all-null response
            // with validity false below.
            if (oAuth2Manager.validateAccessToken(new OAuth2AccessToken(accessToken.getAccessToken(),
                    OAuth2TokenValidator.getRequestUri(accessToken.getIdentityContext()), accessToken.getAuthServerAlias()))) {
                String acToken = accessToken.getAccessToken();
                ClaimsSet claimsSet = oAuth2Manager.getIntrospectionResponse(acToken);
                List<String> tokenScopes = OAuth2TokenValidator.getScopes(claimsSet);
                // On this path the scope match alone sets the validity flag, since the token
                // itself has already passed validateAccessToken.
                boolean validScope = OAuth2JWTTokenValidator.matchScope(tokenScopes, accessToken.getSupplierContext(), accessToken.getIdentityContext());
                // Resource owner and client id come from two further manager lookups keyed by the
                // same token string; userId and audience stay null here.
                return new OAuth2ValidationResponse(claimsSet, acToken, tokenScopes, oAuth2Manager.getResourceOwner(acToken),
                        oAuth2Manager.getClientId(acToken), validScope, null, null);
            }
            return new OAuth2ValidationResponse(null, null, null, null, null, false, null, null);
        }else{
            AuthStrategyResponse authStrategyResponse = accessToken.getPrevAuthStrategyResponse();
            ClaimsSet claimsSet = authStrategyResponse.getClaimsSet();
            String audience = null;
            if(claimsSet != null) {
                // Both audiences and scopes are read from the earlier claims, and the scopes take
                // part in the audience match together with the two contexts, the expected audience
                // and the auth server alias.
                List<String> tokenAudiences = OAuth2TokenValidator.getAudience(claimsSet);
                List<String> tokenScopes = OAuth2TokenValidator.getScopes(claimsSet);
                // When the token carries audiences, validity needs the earlier isAuthenticated
                // and an audience match (audience != null). Without claims or
                // audiences, the earlier flag passes through with a null audience.
                if (CollectionUtils.neitherNullNorEmpty(tokenAudiences)) {
                    // we need to validate the audience also
                    audience = JWTRSTokenValidator.matchAPIAudience(tokenAudiences, tokenScopes, accessToken.getIdentityContext(),
                            accessToken.getSupplierContext(), accessToken.getAudience(), accessToken.getAuthServerAlias());
                    // Apart from the matched audience, every field is copied from the earlier
                    // response rather than re-derived from the claims; for example,
                    // isAuthenticated true with no audience match gives validity false.
                    return new OAuth2ValidationResponse(claimsSet, authStrategyResponse.getIncomingToken(),
                            authStrategyResponse.getScopes(), authStrategyResponse.getUserName(), authStrategyResponse.getClientId(),
                            authStrategyResponse.isAuthenticated() && audience != null,
                            authStrategyResponse.getUserId(), audience);

                }
            }
            return new OAuth2ValidationResponse(claimsSet, authStrategyResponse.getIncomingToken(), authStrategyResponse.getScopes(),
                    authStrategyResponse.getUserName(), authStrategyResponse.getClientId(), authStrategyResponse.isAuthenticated(),
                    authStrategyResponse.getUserId(), audience);
        }
    }
}
