/*
 * Keeps a process-wide registry, keyed by auth server alias name, of the strategies that validate
 * tokens when no application is identified. initialize fills it from the alias manager, and
 * addAuthServer and removeAuthServer keep it in step as aliases change. getGlobalStrategies reads
 * it for each request. All access goes through a lock on the STRATEGIES map, so registration and
 * lookup can run on different threads.
 */
package com.zallador.pg.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.strategy.AuthStrategyFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds, per auth server alias, the strategies that validate its tokens when no application is
 * identified. The strategies are built through the registered strategy classes of
 * {@link BaseStrategy.StrategySerializer}, with no client or audience restriction.
 */
public class GlobalAuthStrategyFactory implements AuthStrategyFactory.GlobalStrategyFactory {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(GlobalAuthStrategyFactory.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Prefix of the id and name given to each built strategy; for alias "as1" and type JWT_RSA the
     * id is "global:as1:JWT_RSA" and the name "global:as1".
     */
    public static final String GLOBAL_STRATEGY_PREFIX = "global:";

    /**
     * A LinkedHashMap keeps alias registration order, which sets the order of the non-preferred
     * strategies. Putting an existing key again replaces its list but keeps its original position.
     */
    private static final Map<String, List<AuthStrategy<?, ?>>> STRATEGIES = new LinkedHashMap<>();

    /**
     * Registers the global strategies of every auth server alias known to the alias manager.
     */
    public static void initialize(SupplierContext supplierContext) {
        // Without an alias manager bean or a list of auth server aliases, nothing is registered
        // and the registry keeps whatever it held before.
        IAliasManager aliasManager = BeanConfigUtil.getInstance().getBean("aliasManager");
        if (aliasManager == null) {
            return;
        }
        List<Alias> aliases = aliasManager.getAliasByType(AliasType.authServerAlias);
        if (aliases == null) {
            return;
        }
        for (Alias alias : aliases) {
            if (alias instanceof AuthServerAlias) {
                addAuthServer((AuthServerAlias) alias, supplierContext);
            }
        }
    }

    /**
     * A null alias or an alias without a name is ignored, since the name is the registry key.
     */
    public static void addAuthServer(AuthServerAlias alias, SupplierContext supplierContext) {
        if (alias == null || alias.getName() == null) {
            return;
        }
        // JWT_RSA is always tried. OAUTH2_LOCAL_RSA is added only with a local introspection
        // config, and OAUTH2 only with a remote one, so an alias with both configs gets three
        // types.
        List<AuthStrategy.Type> types = new ArrayList<>();
        types.add(AuthStrategy.Type.JWT_RSA);
        if (alias.getLocalIntrospectionConfig() != null) {
            types.add(AuthStrategy.Type.OAUTH2_LOCAL_RSA);
        }
        if (alias.getRemoteIntrospectionConfig() != null) {
            types.add(AuthStrategy.Type.OAUTH2);
        }
        List<AuthStrategy<?, ?>> strategies = new ArrayList<>();
        for (AuthStrategy.Type type : types) {
            BaseStrategy<?, ?> strategy = buildStrategy(alias.getName(), type, supplierContext);
            // A type whose strategy cannot be built is dropped, so the list may hold fewer
            // strategies than types, or none.
            if (strategy != null) {
                strategies.add(strategy);
            }
        }
        // The list is built outside the lock and swapped in whole, replacing any earlier list for
        // the same alias name.
        synchronized (STRATEGIES) {
            STRATEGIES.put(alias.getName(), strategies);
        }
    }

    public static void removeAuthServer(AuthServerAlias alias) {
        if (alias == null || alias.getName() == null) {
            return;
        }
        synchronized (STRATEGIES) {
            STRATEGIES.remove(alias.getName());
        }
    }

    private static BaseStrategy<?, ?> buildStrategy(String aliasName, AuthStrategy.Type type, SupplierContext supplierContext) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("id", GLOBAL_STRATEGY_PREFIX + aliasName + ":" + type.name());
        payload.put("name", GLOBAL_STRATEGY_PREFIX + aliasName);
        payload.put("type", type.name());
        payload.put("authServerAlias", aliasName);
        try {
            // Jackson's convertValue maps the payload onto BaseStrategy. If the mapping fails it
            // throws IllegalArgumentException, a RuntimeException, which is logged at debug level
            // and turned into null.
            BaseStrategy<?, ?> strategy = new ObjectMapper().convertValue(payload, BaseStrategy.class);
            if (strategy != null) {
                strategy.setSupplierContext(supplierContext);
            }
            return strategy;
        } catch (RuntimeException e) {
            LOG_RES.logger().debugStackTrace("No global " + type + " strategy for auth server " + aliasName, e);
            return null;
        }
    }

    /**
     * The strategies of the preferred auth server come first, then the others in registration
     * order.
     */
    @Override
    public Collection<AuthStrategy<?, ?>> getGlobalStrategies(IdentityContext identityContext, SupplierContext supplierContext) {
        // Example: aliases registered in the order A, B, C with preferred alias B give B's
        // strategies, then A's, then C's. A null or unregistered preference gives A, B, C.
        String preferred = identityContext != null ? identityContext.getPreferredAuthServerAlias() : null;
        List<AuthStrategy<?, ?>> result = new ArrayList<>();
        // The strategies are copied into a fresh list under the lock, so callers can iterate the
        // result while the registry changes.
        synchronized (STRATEGIES) {
            if (preferred != null && STRATEGIES.containsKey(preferred)) {
                result.addAll(STRATEGIES.get(preferred));
            }
            for (Map.Entry<String, List<AuthStrategy<?, ?>>> entry : STRATEGIES.entrySet()) {
                // With a null preference equals is always false, so every alias is included. Keys
                // are never null because addAuthServer rejects nameless aliases.
                if (!entry.getKey().equals(preferred)) {
                    result.addAll(entry.getValue());
                }
            }
        }
        return result;
    }
}
