package com.zallador.pg.cache;

/**
 * Names of the runtime caches kept by {@link CacheManager}.
 */
public enum CacheType {
    RUNTIME_POLICIES, RUNTIME_POLICY_ACTIONS, THROTTLING_POLICIES, API_LOG_INVOCATION_POLICIES,
    GLOBAL_POLICY_API_MAP, API_GLOBAL_POLICY_MAP, CONSUMER_TYPE_API_POLICY_ACTION
}
