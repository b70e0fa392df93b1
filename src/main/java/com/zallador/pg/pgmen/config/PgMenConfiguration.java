package com.zallador.pg.pgmen.config;

/**
 * Performance data settings for the gateway's own event store.
 */
public final class PgMenConfiguration extends PgMenDestinationSettings {

    private static final PgMenConfiguration INSTANCE = new PgMenConfiguration();

    private PgMenConfiguration() {
    }

    public static PgMenConfiguration inst() {
        return INSTANCE;
    }
}
