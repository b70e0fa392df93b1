package com.zallador.pg.pgmen.config;

/**
 * Performance data settings for the digital event services.
 */
public final class PgMenDESConfiguration extends PgMenDestinationSettings {

    private static final PgMenDESConfiguration INSTANCE = new PgMenDESConfiguration();

    private PgMenDESConfiguration() {
    }

    public static PgMenDESConfiguration inst() {
        return INSTANCE;
    }
}
