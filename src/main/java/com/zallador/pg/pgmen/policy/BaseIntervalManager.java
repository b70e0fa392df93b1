package com.zallador.pg.pgmen.policy;

import com.zallador.pg.pgmen.config.BaseConfigManager;

/**
 * The policy engine's clock: the number of ticks since the engine started. A tick lasts the
 * configured tick interval (in seconds).
 */
public class BaseIntervalManager {

    private static final BaseIntervalManager INSTANCE = new BaseIntervalManager();

    private final long startMillis = System.currentTimeMillis();

    protected BaseIntervalManager() {
    }

    public static BaseIntervalManager inst() {
        return INSTANCE;
    }

    public int getCurrentInterval() {
        long tickMillis = Math.max(1, BaseConfigManager.getConfigurationBean().getTickInterval()) * 1000L;
        return (int) ((System.currentTimeMillis() - startMillis) / tickMillis);
    }

    public long getStartMillis() {
        return startMillis;
    }
}
