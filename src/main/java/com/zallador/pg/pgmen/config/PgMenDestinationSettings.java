package com.zallador.pg.pgmen.config;

/**
 * Whether performance data is collected for one kind of destination, and how often it is
 * published (in minutes).
 */
public abstract class PgMenDestinationSettings {

    private volatile boolean pdCollectionEnabled;

    private volatile int publishInterval = 60;

    public boolean isPdCollectionEnabled() {
        return pdCollectionEnabled;
    }

    public void setPdCollectionEnabled(boolean pdCollectionEnabled) {
        this.pdCollectionEnabled = pdCollectionEnabled;
    }

    public int getPublishInterval() {
        return publishInterval;
    }

    public void setPublishInterval(int publishInterval) {
        this.publishInterval = publishInterval;
    }
}
