/*
 * Holds the single shared set of performance data settings for Elasticsearch, reached through
 * inst(); all state lives in the parent class.
 */
package com.zallador.pg.pgmen.config;

/**
 * Performance data settings for Elasticsearch.
 */
public final class PgMenESConfiguration extends PgMenDestinationSettings {

    private static final PgMenESConfiguration INSTANCE = new PgMenESConfiguration();

    private PgMenESConfiguration() {
    }

    public static PgMenESConfiguration inst() {
        return INSTANCE;
    }
}
