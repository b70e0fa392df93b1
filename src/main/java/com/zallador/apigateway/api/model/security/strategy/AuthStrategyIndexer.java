/*
 * Exposes the client IDs and audiences under which a strategy is indexed.
 */
package com.zallador.apigateway.api.model.security.strategy;

import java.util.Collection;

public interface AuthStrategyIndexer {
    Collection<String> indexClientId();

    Collection<String> indexAudience();
}
