/*
 * Holds the purge settings for config objects as one collection of PurgeData. The collection is
 * stored and returned as the same reference, and is null until set.
 */
package com.zallador.apigateway.api.model.purge;

import java.util.Collection;

public class PurgeSettings {
    /**
     * List of purge setting for the config objects
     */
    private Collection<PurgeData> purgeSettings;


    public Collection<PurgeData> getPurgeSettings() {
        return purgeSettings;
    }

    public void setPurgeSettings(Collection<PurgeData> purgeSettings) {
        this.purgeSettings = purgeSettings;
    }



}
