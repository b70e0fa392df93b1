/*
 * Stores each value with the time it was put and decides expiry lazily: an entry whose age exceeds
 * the time to live is treated as absent. get and executeEqualsQuery drop the expired entries they
 * meet, while getKeys and isExpired only skip or report them. Expired entries therefore stay in
 * the map until they are read, queried, removed or cleared. executeEqualsQuery matches a value by
 * reading a JavaBean property through introspection and comparing its string form.
 */
package com.zallador.pg.pgmen.cache;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory {@link IGenericCache} whose entries live for a fixed time, or for ever when the time
 * to live is not positive.
 */
public class LocalGenericCache<T> implements IGenericCache<T> {

    private final String name;
    /**
     * Zero or a negative value turns expiry off.
     */
    private final long timeToLiveMillis;
    private final Map<String, Entry<T>> entries = new ConcurrentHashMap<>();

    public LocalGenericCache(String name, long timeToLiveMillis) {
        this.name = name;
        this.timeToLiveMillis = timeToLiveMillis;
    }

    public String getName() {
        return name;
    }

    @Override
    public void put(String key, T value) {
        // Putting a key again resets its age. A null key throws; a null value is stored, but get
        // and containsKey then report the key as absent while getKeys still lists it.
        entries.put(key, new Entry<>(value, System.currentTimeMillis()));
    }

    @Override
    public T get(String key) {
        Entry<T> entry = key == null ? null : entries.get(key);
        if (entry == null) {
            return null;
        }
        if (expired(entry)) {
            // The two-argument remove deletes the entry only if it is still mapped to this key, so
            // a fresh put made in between is kept.
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    @Override
    public boolean containsKey(String key) {
        return get(key) != null;
    }

    @Override
    public T remove(String key) {
        Entry<T> entry = key == null ? null : entries.remove(key);
        return entry == null ? null : entry.value;
    }

    @Override
    public void removeAll() {
        entries.clear();
    }

    @Override
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Entry<T>> e : entries.entrySet()) {
            if (!expired(e.getValue())) {
                keys.add(e.getKey());
            }
        }
        return keys;
    }

    @Override
    public boolean isExpired(String key) {
        Entry<T> entry = key == null ? null : entries.get(key);
        return entry == null || expired(entry);
    }

    @Override
    public List<String> executeEqualsQuery(String attributeName, String value) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Entry<T>> e : entries.entrySet()) {
            if (expired(e.getValue())) {
                // Removal while iterating is allowed, because ConcurrentHashMap views are weakly
                // consistent.
                entries.remove(e.getKey(), e.getValue());
                continue;
            }
            Object property = property(e.getValue().value, attributeName);
            // Compares the string form, so an Integer property of 5 matches "5"; a null property
            // never matches, not even a null value.
            if (property != null && Objects.equals(String.valueOf(property), value)) {
                keys.add(e.getKey());
            }
        }
        return keys;
    }

    private boolean expired(Entry<T> entry) {
        // The comparison is strict: with a time to live of 1000, an entry created at t=0 is still
        // live at t=1000 and expired at t=1001.
        return timeToLiveMillis > 0 && System.currentTimeMillis() - entry.created > timeToLiveMillis;
    }

    /**
     * Returns null when the bean or name is null, when no readable property has that name, or when
     * introspection or the getter fails; an exception thrown inside the getter arrives as
     * InvocationTargetException, a ReflectiveOperationException.
     */
    private static Object property(Object bean, String name) {
        if (bean == null || name == null) {
            return null;
        }
        try {
            BeanInfo info = Introspector.getBeanInfo(bean.getClass());
            for (PropertyDescriptor descriptor : info.getPropertyDescriptors()) {
                if (descriptor.getName().equals(name) && descriptor.getReadMethod() != null) {
                    return descriptor.getReadMethod().invoke(bean);
                }
            }
        } catch (ReflectiveOperationException | IntrospectionException e) {
            return null;
        }
        return null;
    }

    private static final class Entry<T> {
        private final T value;
        private final long created;

        private Entry(T value, long created) {
            this.value = value;
            this.created = created;
        }
    }
}
