/*
 * Stores authentication strategies of several kinds under one BaseStrategy entity type. When the
 * class loads, it installs a global strategy factory and tells the strategy serializer which
 * concrete class belongs to each AuthStrategy type. That way the mapping exists before the
 * repository is used. The same registration is public, so it can be called again.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.core.security.jwt.JWTHSAuthStrategy;
import com.zallador.apigateway.core.security.jwt.JWTRSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2HSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2RSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2RemoteIntrospectionAuthStrategy;
import com.zallador.apigateway.core.security.openid.OpenIDConnectHSAuthStrategy;
import com.zallador.apigateway.core.security.openid.OpenIDConnectRSAuthStrategy;
import com.zallador.pg.security.GlobalAuthStrategyFactory;
import com.zallador.pg.security.strategy.AuthStrategyFactory;

public class StrategyRepository extends GatewayElasticsearchRepository<BaseStrategy<?,?>> {
    public static final String BEAN_NAME = "strategyRepository";

    static {
        // Runs at class loading, so the factory and mappings are set before any instance of this
        // repository exists.
        initialize();
    }

    /**
     * Maps each of the seven strategy types to its class; for example, OAUTH2 goes to
     * OAuth2RemoteIntrospectionAuthStrategy, while OAUTH2_LOCAL_HSA and OAUTH2_LOCAL_RSA go to the
     * local HS and RS classes.
     */
    public static void initialize() {
        AuthStrategyFactory.setGlobalStrategyFactory(new GlobalAuthStrategyFactory());
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.JWT_HSA, JWTHSAuthStrategy.class);
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.JWT_RSA, JWTRSAuthStrategy.class);
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.OPENID_CONNECT_HSA, OpenIDConnectHSAuthStrategy.class);
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.OPENID_CONNECT_RSA, OpenIDConnectRSAuthStrategy.class);
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.OAUTH2, OAuth2RemoteIntrospectionAuthStrategy.class);
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.OAUTH2_LOCAL_HSA, OAuth2HSAuthStrategy.class);
        BaseStrategy.StrategySerializer.setSubClassMap(AuthStrategy.Type.OAUTH2_LOCAL_RSA, OAuth2RSAuthStrategy.class);
    }
}
