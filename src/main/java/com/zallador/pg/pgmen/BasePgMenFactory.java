/*
 * Hands out one policy action registry, created when the class loads over the shared caches, and
 * every caller gets that same instance.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.cache.BaseCacheManager;

/**
 * Gives the policy engine's registry.
 */
public class BasePgMenFactory {

    private static final IPolicyActionRegistry REGISTRY = new PolicyActionRegistry(BaseCacheManager.inst());

    protected BasePgMenFactory() {
    }

    public static IPolicyActionRegistry getRegistry() {
        return REGISTRY;
    }
}
