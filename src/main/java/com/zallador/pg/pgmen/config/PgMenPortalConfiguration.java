/*
 * Holds the single shared set of performance data settings for the API portal, reached through
 * inst(); all state lives in the parent class.
 */
package com.zallador.pg.pgmen.config;

/**
 * Performance data settings for the API portal.
 */
public final class PgMenPortalConfiguration extends PgMenDestinationSettings {

    private static final PgMenPortalConfiguration INSTANCE = new PgMenPortalConfiguration();

    private PgMenPortalConfiguration() {
    }

    public static PgMenPortalConfiguration inst() {
        return INSTANCE;
    }
}
