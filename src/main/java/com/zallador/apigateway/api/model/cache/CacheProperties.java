/*
 * Holds cache tuning values as Integers in one concurrent map keyed by the PG_CACHE_* names, and
 * the constructor seeds a default for every key. The typed getters and setters and setProperty all
 * read and write the same entries, so a value set through one is seen through the others.
 * getPropertyKeys hands out the map's live key view, so keys added later through setProperty
 * appear in it.
 */
package com.zallador.apigateway.api.model.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheProperties {

    public static final String PG_CACHE_MIN_CACHE_SIZE = "pg_Cache_minCacheSize";

    public static final String PG_CACHE_MAX_CACHE_SIZE = "pg_Cache_maxCacheSize";

    public static final String PG_CACHE_AVERAGE_OBJECT_SIZE = "pg_Cache_averageObjectSize";

    public static final String PG_CACHE_MIN_CACHE_PERCENT = "pg_Cache_minCachePercent";

    public static final String PG_CACHE_AUTO_SCALER_RUN_INTERVAL = "pg_Cache_autoScalerRunInterval";

    public static final String PG_CACHE_BOUNDED_CACHE_RESIZER_RUN_INTERVAL = "pg_Cache_boundedCacheResizerRunInterval";

    public static final String PG_CACHE_STATISTICS_PROCESSOR_RUN_INTERVAL = "pg_Cache_statisticsProcessorRunInterval";

    /**
     * ConcurrentHashMap rejects null keys and values, so every stored entry is a non-null Integer
     * that the getters unbox.
     */
    private final Map<String, Integer> properties = new ConcurrentHashMap<>();

    public CacheProperties() {
        // Defaults: min size 1024, max size 1024 * 1024 = 1,048,576, average object size 64, min
        // percent 20, and the three intervals 120, 30 and 15.
        properties.put(PG_CACHE_MIN_CACHE_SIZE, 1024);
        properties.put(PG_CACHE_MAX_CACHE_SIZE, 1024 * 1024);
        properties.put(PG_CACHE_AVERAGE_OBJECT_SIZE, 64);
        properties.put(PG_CACHE_MIN_CACHE_PERCENT, 20);
        properties.put(PG_CACHE_AUTO_SCALER_RUN_INTERVAL, 120);
        properties.put(PG_CACHE_BOUNDED_CACHE_RESIZER_RUN_INTERVAL, 30);
        properties.put(PG_CACHE_STATISTICS_PROCESSOR_RUN_INTERVAL, 15);
    }

    public Collection<String> getPropertyKeys(){
        // A live view of the key set, not a copy: removing a key through it removes the entry from
        // the map.
        return properties.keySet();
    }
    /**
     * Sets cache runtime properties
     *
     * @param key property name
     * @param value value
     */
    public void setProperty(String key, int value) {
        // Accepts any key, including names that no typed getter reads; such entries show up only
        // through getPropertyKeys. A null key throws NullPointerException.
        properties.put(key, value);
    }
    public int getMinCacheSizeEntries() {
        // Unboxes the stored Integer. The constructor seeded the key, so this returns a value
        // unless the key was removed through the view from getPropertyKeys; in that case get
        // returns null and unboxing throws NullPointerException. The other getters behave the same
        // way.
        return properties.get(PG_CACHE_MIN_CACHE_SIZE);
    }

    public void setMinCacheSizeEntries(int minCacheSizeEntries) {
        this.properties.put(PG_CACHE_MIN_CACHE_SIZE, minCacheSizeEntries);
    }

    public int getAverageObjectSizeInBytes() {
        return properties.get(PG_CACHE_AVERAGE_OBJECT_SIZE);
    }

    public void setAverageObjectSizeInBytes(int averageObjectSizeInBytes) {
        this.properties.put(PG_CACHE_AVERAGE_OBJECT_SIZE, averageObjectSizeInBytes);
    }

    public int getMinCacheSizeInPercent() {
        return properties.get(PG_CACHE_MIN_CACHE_PERCENT);
    }

    public void setMinCacheSizeInPercent(int minCacheSizeInPercent) {
        this.properties.put(PG_CACHE_MIN_CACHE_PERCENT, minCacheSizeInPercent);
    }

    public int getAutoScalerIntervalInMinutes() {
        return properties.get(PG_CACHE_AUTO_SCALER_RUN_INTERVAL);
    }

    public void setAutoScalerIntervalInMinutes(int autoScalerIntervalInMinutes) {
        this.properties.put(PG_CACHE_AUTO_SCALER_RUN_INTERVAL, autoScalerIntervalInMinutes);
    }

    public int getBoundedCacheResizerIntervalInMinutes() {
        return properties.get(PG_CACHE_BOUNDED_CACHE_RESIZER_RUN_INTERVAL);
    }

    public void setBoundedCacheResizerIntervalInMinutes(int boundedCacheResizerIntervalInMinutes) {
        this.properties.put(PG_CACHE_BOUNDED_CACHE_RESIZER_RUN_INTERVAL, boundedCacheResizerIntervalInMinutes);
    }

    public int getMaxCacheSizeEntries() {
        return properties.get(PG_CACHE_MAX_CACHE_SIZE);
    }

    public void setMaxCacheSizeEntries(int maxCacheSizeEntries) {
        this.properties.put(PG_CACHE_MAX_CACHE_SIZE, maxCacheSizeEntries);
    }

    public int getStatisticsProcessorIntervalInMinutes() {
        return properties.get(PG_CACHE_STATISTICS_PROCESSOR_RUN_INTERVAL);
    }

    public void setStatisticsProcessorIntervalInMinutes(int statisticsProcessorIntervalInMinutes) {
        this.properties.put(PG_CACHE_STATISTICS_PROCESSOR_RUN_INTERVAL, statisticsProcessorIntervalInMinutes);
    }
}
