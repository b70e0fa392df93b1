/*
 * Chooses the strategy that authenticates a token. A list of candidates comes from the identified
 * application, or from a pluggable global factory when there is none. Each candidate is then
 * converted to the token's type if needed, filtered by an optional matcher, and asked whether it
 * applies to the token. The first one that passes is returned.
 */
package com.zallador.pg.security.strategy;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.IStrategyManager;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Picks the strategy that can authenticate a token. An identified application offers its own
 * strategies; otherwise the strategies of the global factory (one set per auth server) are tried.
 */
public final class AuthStrategyFactory {

    /**
     * Supplies the strategies that apply when no application is identified.
     */
    public interface GlobalStrategyFactory {
        /**
         * May return null, which getCandidates treats as no strategies.
         */
        Collection<AuthStrategy<?, ?>> getGlobalStrategies(IdentityContext identityContext, SupplierContext supplierContext);
    }

    /**
     * Volatile so a factory set during startup is seen by request threads without locking; it
     * stays null until setGlobalStrategyFactory is called.
     */
    private static volatile GlobalStrategyFactory globalStrategyFactory;

    private AuthStrategyFactory() {
    }

    public static void setGlobalStrategyFactory(GlobalStrategyFactory factory) {
        globalStrategyFactory = factory;
    }

    public static GlobalStrategyFactory getGlobalStrategyFactory() {
        return globalStrategyFactory;
    }

    /**
     * Returns the first candidate strategy, converted to the token's type where needed, that the
     * matcher accepts and that is applicable to the token; null when there is none.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T, S extends AuthStrategy<T, S>> AuthStrategy<T, ?> createStrategy(IdentityContext identityContext,
            SupplierContext supplierContext, T token, Class<T> tokenClass, AuthStrategy.AuthStrategyMatcher matcher,
            AuthStrategy.AuthStrategyConverter<S, T> converter) {
        // A null token never matches, and no candidates are looked up for it.
        if (token == null) {
            return null;
        }
        // Candidates are tried in list order, so an application's strategy id order, or the global
        // factory's order, decides which strategy wins.
        for (AuthStrategy candidate : getCandidates(identityContext, supplierContext)) {
            AuthStrategy<T, ?> strategy;
            // A null tokenClass accepts every candidate unchanged. Otherwise a candidate whose
            // token type differs must be converted, and it is skipped when there is no converter.
            if (tokenClass == null || tokenClass.equals(candidate.getTokenTypeClass())) {
                strategy = candidate;
            } else if (converter != null) {
                strategy = converter.convert(candidate);
            } else {
                strategy = null;
            }
            if (strategy == null) {
                // A converter may return null for a candidate it cannot convert; that candidate is
                // skipped.
                continue;
            }
            // A null matcher accepts every strategy.
            if (matcher != null && !matcher.match(strategy)) {
                continue;
            }
            if (strategy.isApplicable(token)) {
                return strategy;
            }
        }
        return null;
    }

    private static List<AuthStrategy<?, ?>> getCandidates(IdentityContext identityContext, SupplierContext supplierContext) {
        List<AuthStrategy<?, ?>> candidates = new ArrayList<>();
        Application application = identityContext != null ? identityContext.getIdentifiedApplication() : null;
        // The default application counts as no application, and it is compared by reference, so it
        // falls through to the global strategies.
        if (application != null && application != IdentityContext.defaultApplication) {
            if (application.getAuthStrategyIds() != null && !application.getAuthStrategyIds().isEmpty()) {
                IStrategyManager strategyManager = BeanConfigUtil.getInstance().getBean(IStrategyManager.BEAN_NAME);
                if (strategyManager != null) {
                    // Ids the strategy manager does not know are skipped silently.
                    for (String id : application.getAuthStrategyIds()) {
                        AuthStrategy<?, ?> strategy = strategyManager.getStrategy(id);
                        if (strategy != null) {
                            candidates.add(strategy);
                        }
                    }
                }
            }
            // An identified application with no strategy ids, or with none that resolve, gets an
            // empty list. It does not fall back to the global strategies, so createStrategy
            // returns null.
            return candidates;
        }
        // The volatile field is read once so the null check and the call use the same factory.
        GlobalStrategyFactory factory = globalStrategyFactory;
        if (factory != null) {
            Collection<AuthStrategy<?, ?>> global = factory.getGlobalStrategies(identityContext, supplierContext);
            if (global != null) {
                candidates.addAll(global);
            }
        }
        return candidates;
    }
}
