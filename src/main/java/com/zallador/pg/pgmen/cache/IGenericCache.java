package com.zallador.pg.pgmen.cache;

import java.util.List;

/**
 * A named cache of values by string key.
 */
public interface IGenericCache<T> {

    void put(String key, T value);

    /**
     * The value of the key, or null when it is absent or expired.
     */
    T get(String key);

    boolean containsKey(String key);

    T remove(String key);

    void removeAll();

    List<String> getKeys();

    /**
     * Whether the entry of the key has outlived its time to live; an absent entry counts as
     * expired.
     */
    boolean isExpired(String key);

    /**
     * Keys of the entries whose value has the named property equal to the given value.
     */
    List<String> executeEqualsQuery(String attributeName, String value);
}
