/*
 * Registers lookup functions on the DefaultSupplierContext singleton. These are a resolver of
 * gateway entities by id and type, a reverse-index resolver, and suppliers keyed by
 * NonGatewayEntitySupplierType. The suppliers cover token validators, signing certificates,
 * access-token fetch and refresh calls, and an application's consumed APIs. Manager beans are
 * fetched from BeanConfigUtil inside each function at call time, not at registration. So they only
 * need to exist when a lookup first runs.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.DefaultSupplierContext;
import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.security.strategy.IStrategyManager;
import com.zallador.apigateway.api.model.solution.IGatewayScopeManager;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.OAuth2ScopeManager;
import com.zallador.apigateway.core.security.jwt.JWTHSTokenValidator;
import com.zallador.apigateway.core.security.jwt.JWTRSTokenValidator;
import com.zallador.apigateway.core.security.oauth2.ISOAuth2TokenValidator;
import com.zallador.apigateway.core.security.oauth2.OAuth2JWTTokenValidator;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.oauth2.thirdparty.ThirdPartyCall;
import com.zallador.pg.security.IAuthenticationManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class DefaultSupplierContextInitializer implements Initializer {

    @Override
    public void initialize() throws RuntimeException {

        DefaultSupplierContext supplierContext = DefaultSupplierContext.getInstance();

        //looks up gateway entities by id and type
        supplierContext.setGatewayEntityTypeSupplier((id, type) -> {
            // Each case fetches its manager bean and delegates the lookup by id. A type with no
            // case falls through to the null return below.
            switch (type) {
                case APPLICATIONS:
                    IApplicationManager applicationManager = (IApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
                    return applicationManager.getApplication(id);
                case OAUTH2SCOPE:
                    return OAuth2ScopeManager.getInstance().getScope(id);
                case ALIAS:
                    IAliasManager aliasManager = (IAliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
                    return aliasManager.getAlias(id);
                case APIS:
                    IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
                    return apiManager.getApi(id);
                case GATEWAY_SCOPE:
                    IGatewayScopeManager gatewayScopeManager = (IGatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
                    return gatewayScopeManager.getGatewayScope(id);
                case STRATEGY:
                    IStrategyManager strategyManager = (IStrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");
                    return strategyManager.getStrategy(id);
            }
            return null;
        });
        // Finds the reverse map for the type and returns the ids stored under the key. It returns
        // an empty set when there is no map for the type or no entry for the key, so callers never
        // get null. For example, an unknown key yields an empty set rather than null.
        supplierContext.setReverseIndexTypeSupplier((key, type) -> {
            IReverseMapFactory factory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");
            IReverseMap reverseMap = factory.getReverseMap(type);
            if(reverseMap != null){
                Collection<String> ids = reverseMap.get(key);
                return ids == null ? Collections.emptySet() : ids;
            }
            return Collections.emptySet();
        });

        // Each call builds a new validator. The id argument is not used by any of the four
        // validator suppliers.
        supplierContext.addSupplier(NonGatewayEntitySupplierType.JWT_RS_VALIDATOR, (id) -> {
            return new JWTRSTokenValidator();
        });

        supplierContext.addSupplier(NonGatewayEntitySupplierType.JWT_HS_VALIDATOR, (id) -> {
            return new JWTHSTokenValidator();
        });

        supplierContext.addSupplier(NonGatewayEntitySupplierType.OAUTH2_JWT_VALIDATOR, (id) -> new OAuth2JWTTokenValidator());
        supplierContext.addSupplier(NonGatewayEntitySupplierType.OAUTH2_OPAQUE_VALIDATOR, (id) -> new ISOAuth2TokenValidator());

        supplierContext.addSupplier(NonGatewayEntitySupplierType.CERTIFICATES, getCertificatesSupplier());
        supplierContext.addSupplier(NonGatewayEntitySupplierType.ACCESS_TOKEN_REFRESHER, getAccessTokenRefresher());
        supplierContext.addSupplier(NonGatewayEntitySupplierType.ACCESS_TOKEN_FETCHER, getAccessTokenFetcher());

        // The argument is an application id. The consumed APIs come straight from the application
        // manager.
        supplierContext.addSupplier(NonGatewayEntitySupplierType.CONSUMING_APIS, (appId) -> {
            IApplicationManager applicationManager = (IApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
            return applicationManager.getConsumedAPIs(appId);
        });
    }

    /**
     * Returns null when the alias manager bean is null, when no alias has that name, or when the
     * alias is not of type authServerAlias. Only in the remaining case is the alias cast.
     */
    private AuthServerAlias getAuthServer(String authServerAlias) {
        IAliasManager aliasManager = (IAliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        if (aliasManager == null) {
            return null;
        }
        Alias authServer = aliasManager.getAlias(authServerAlias);
        if (authServer != null && authServer.getType() == AliasType.authServerAlias) {
            return (AuthServerAlias) authServer;
        }
        return null;
    }

    /**
     * Takes a key id and an auth server alias name. The JWKS URI and issuer come from the alias's
     * local introspection config. Both stay null when the alias or that config is absent, and the
     * certificate request is still made with those nulls.
     */
    private BiFunction<String, String, ?> getCertificatesSupplier() {
        return (kid, authServerAlias) -> {

            AuthServerAlias authServer = getAuthServer(authServerAlias);

            String jwksUri = null;
            String issuer = null;
            if (authServer != null && authServer.getLocalIntrospectionConfig() != null) {
                jwksUri = authServer.getLocalIntrospectionConfig().getJwksuri();
                issuer = authServer.getLocalIntrospectionConfig().getIssuer();
            }

            IAuthenticationManager authenticationManager = (IAuthenticationManager) BeanConfigUtil.getInstance().getBean("authenticationManager");

            return authenticationManager.getCertificate(authServerAlias, issuer, jwksUri, kid);
        };
    }

    /**
     * Takes a form-encoded request body and an alias name, and POSTs the body to the refresh token
     * URL in the alias metadata. The body and the response both use the platform default charset
     * for the byte conversion. It returns null for an unknown alias or an ErrorResponseException.
     * Other exceptions propagate to the caller.
     */
    private BiFunction<String, String, ?> getAccessTokenRefresher() {
        return (requestBody, authServerAlias) -> {
            AuthServerAlias authServer = getAuthServer(authServerAlias);

            Map<String, String> headers = new HashMap<>();
            headers.put("Content-type", "application/x-www-form-urlencoded");
            // Checked before any HTTP call, so an unknown alias returns null without contacting a
            // server.
            if (authServer == null) {
                return null;
            }
            String response;
            try {
                response = new ThirdPartyCall.HttpPost<String>(authServer.getMetadata().getRefreshTokenURL(), null, headers)
                        .call((bytes) -> new String(bytes), () -> requestBody.getBytes());
                return response;
            } catch (ThirdPartyCall.ErrorResponseException e) {
                //there was an error response from the server, the content can help in understanding the error
                e.printStackTrace();
            }

            return null;
        };
    }

    /**
     * Same flow as the refresher above, but it posts to the alias's access token URL. Missing
     * aliases and error responses return null in the same way.
     */
    private BiFunction<String, String, ?> getAccessTokenFetcher() {
        return (requestBody, authServerAlias) -> {
            AuthServerAlias authServer = getAuthServer(authServerAlias);

            Map<String, String> headers = new HashMap<>();
            headers.put("Content-type", "application/x-www-form-urlencoded");
            if (authServer == null) {
                return null;
            }
            String response;
            try {
                response = new ThirdPartyCall.HttpPost<String>(authServer.getMetadata().getAccessTokenURL(), null, headers)
                        .call((bytes) -> new String(bytes), () -> requestBody.getBytes());
                return response;
            } catch (ThirdPartyCall.ErrorResponseException e) {
                //there was an error response from the server, the content can help in understanding the error
                e.printStackTrace();
            }

            return null;

        };
    }
}
