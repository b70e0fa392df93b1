package com.zallador.pg.pgmen.policy.config;

/**
 * How often a breached policy alerts: once per breach or on every evaluation.
 */
public enum AlertFrequencyType {
    ONCE, EVERY_TIME
}
