/*
 * Holds the single shared set of performance data settings for JDBC databases, reached through
 * inst(); all state lives in the parent class.
 */
package com.zallador.pg.pgmen.config;

/**
 * Performance data settings for databases (JDBC).
 */
public final class PgMenJdbcConfiguration extends PgMenDestinationSettings {

    private static final PgMenJdbcConfiguration INSTANCE = new PgMenJdbcConfiguration();

    private PgMenJdbcConfiguration() {
    }

    public static PgMenJdbcConfiguration inst() {
        return INSTANCE;
    }
}
