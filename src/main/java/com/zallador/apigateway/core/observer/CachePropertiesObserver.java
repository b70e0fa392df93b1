/*
 * Reacts to changes in the "extended" configuration. Each changed value whose key is a known cache
 * property is copied into the shared CacheProperties held by GatewayCacheFactory, clamped to a
 * positive integer. When one of the three run-interval keys changes, the matching statistics,
 * resizer or auto-scaler scheduler is restarted.
 */
package com.zallador.apigateway.core.observer;

import com.zallador.apigateway.api.model.cache.CacheProperties;
import com.zallador.apigateway.core.persistence.handlers.base.CacheAutoScaler;
import com.zallador.apigateway.core.persistence.handlers.base.CacheStatisticsProcessor;
import com.zallador.apigateway.core.persistence.handlers.base.GatewayCacheFactory;

import java.util.Iterator;

public class CachePropertiesObserver implements ConfigurationObserver {

    @Override
    public void onUpdate(ConfigurationUpdateEvent event) {

        String configName = event.getConfigId();
        // Events for any other config id are ignored, and the null check comes first so equals is
        // never called on null.
        if (configName != null && configName.equals("extended")) {
            Iterator<ConfigurationUpdateEvent.ConfigurationChange> keys = event.getChanges().iterator();
            CacheProperties cacheProperties = GatewayCacheFactory.getInstance().getCacheProperties();
            while (keys.hasNext()) {
                ConfigurationUpdateEvent.ConfigurationChange changeObj = keys.next();
                String changedKey = changeObj.getProperty();
                // Only keys that CacheProperties already lists are written; other extended keys
                // still reach the switch below but match no case.
                if (cacheProperties.getPropertyKeys().contains(changedKey)) {
                    cacheProperties.setProperty(changedKey, this.getPropValue((String) changeObj.getNewValue()));
                }
                // re-initialize the schedulers whenever particular schedule interval is changed
                switch (changedKey) {
                    case "pg_Cache_statisticsProcessorRunInterval":
                        // Each scheduler is re-initialized from the interval getter of the same
                        // CacheProperties instance updated just above, so the set precedes this
                        // switch.
                        CacheStatisticsProcessor.initStatisticProcessor(cacheProperties.getStatisticsProcessorIntervalInMinutes());
                        break;
                    case "pg_Cache_boundedCacheResizerRunInterval":
                        CacheAutoScaler.initBoundedCacheResizerScheduler(cacheProperties.getBoundedCacheResizerIntervalInMinutes());
                        break;
                    case "pg_Cache_autoScalerRunInterval":
                        CacheAutoScaler.initAutoScaleScheduler(cacheProperties.getAutoScalerIntervalInMinutes());
                        break;
                }

            }
        }

    }

    /**
     * Parses a new value as an int and never returns less than 1. "15" gives 15, while "0", "-5",
     * "abc" and null all give 1, since Integer.parseInt throws NumberFormatException on null.
     */
    private int getPropValue(String value) {

        try {
          int propValue = Integer.parseInt(value);

          if (propValue > 0) {
              return propValue;
          } else {
              return 1;
          }

        } catch (NumberFormatException ex) {
            return 1;
        }


    }
}
