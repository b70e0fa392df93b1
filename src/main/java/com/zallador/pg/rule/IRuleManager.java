package com.zallador.pg.rule;

/**
 * Manages the rule entities of the gateway.
 */
public interface IRuleManager {
}
