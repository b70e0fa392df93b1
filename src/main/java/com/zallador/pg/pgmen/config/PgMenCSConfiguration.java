package com.zallador.pg.pgmen.config;

/**
 * Performance data settings for the service registry (CentraSite).
 */
public final class PgMenCSConfiguration extends PgMenDestinationSettings {

    private static final PgMenCSConfiguration INSTANCE = new PgMenCSConfiguration();

    private PgMenCSConfiguration() {
    }

    public static PgMenCSConfiguration inst() {
        return INSTANCE;
    }
}
