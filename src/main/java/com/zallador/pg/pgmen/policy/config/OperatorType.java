package com.zallador.pg.pgmen.policy.config;

/**
 * Comparison of a policy rule: greater, less, equal, not equal, greater or equal, less or equal.
 */
public enum OperatorType {
    GT, LT, EQ, NE, GE, LE
}
