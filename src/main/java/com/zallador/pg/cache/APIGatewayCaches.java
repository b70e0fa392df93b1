package com.zallador.pg.cache;

import com.zallador.apigateway.api.model.policy.GlobalPolicyAPIMethodIndex;
import com.zallador.pg.pgmen.policy.ConsumerType;
import java.util.Set;

/**
 * The typed caches {@link CacheManager} keeps for the gateway runtime.
 */
public final class APIGatewayCaches {

    private APIGatewayCaches() {
    }

    /**
     * Policy action ids by policy holder identifier (log-invocation and throttling policies).
     */
    public static class ListPolicyActionCache extends APIGatewayCacheList<String, String> {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Global policy id to the APIs and methods it applies to.
     */
    public static class GlobalPolicyAPIMethodCache extends APIGatewayCache<String, GlobalPolicyAPIMethodIndex> {
        private static final long serialVersionUID = 1L;
    }

    /**
     * API id to the ids of the global policies that apply to it.
     */
    public static class APIGlobalPolicyCache extends APIGatewayCache<String, Set<String>> {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Consumer type to the index of throttling policy actions per API.
     */
    public static class ConsumerTypeAPIPolicyActionCache extends APIGatewayCache<ConsumerType, APIThrottlingPolicyActionIndex> {
        private static final long serialVersionUID = 1L;
    }
}
