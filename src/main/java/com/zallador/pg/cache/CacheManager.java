package com.zallador.pg.cache;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Holds one runtime cache per {@link CacheType}. A cache is created on first use, from the
 * initializer registered for its type or else from the requested class's no-argument constructor.
 */
public final class CacheManager {

    private static final Map<CacheType, Object> CACHES = new ConcurrentHashMap<>();

    private static final Map<CacheType, Supplier<?>> INITIALIZERS = new ConcurrentHashMap<>();

    private CacheManager() {
    }

    public static void addInitializer(CacheType type, Supplier<?> initializer) {
        INITIALIZERS.put(type, initializer);
    }

    public static <C extends ICache<?, ?>> C getCache(CacheType type, Class<C> cacheClass) {
        return lookup(type, cacheClass);
    }

    public static <C extends ICacheList<?, ?>> C getCacheList(CacheType type, Class<C> cacheClass) {
        return lookup(type, cacheClass);
    }

    private static <C> C lookup(CacheType type, Class<C> cacheClass) {
        Object cache = CACHES.computeIfAbsent(type, t -> create(t, cacheClass));
        return cacheClass.cast(cache);
    }

    private static Object create(CacheType type, Class<?> cacheClass) {
        Supplier<?> initializer = INITIALIZERS.get(type);
        if (initializer != null) {
            return initializer.get();
        }
        try {
            return cacheClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create the cache " + type + " as " + cacheClass.getName(), e);
        }
    }

    /**
     * Empties every cache; the caches themselves stay registered.
     */
    public static void clear() {
        for (Object cache : CACHES.values()) {
            if (cache instanceof Map) {
                ((Map<?, ?>) cache).clear();
            } else if (cache instanceof ICacheList) {
                ((ICacheList<?, ?>) cache).clear();
            }
        }
    }

    public static void removeLogInvocationFromCache(String apiId) {
        removeFromListCache(CacheType.API_LOG_INVOCATION_POLICIES, apiId);
    }

    public static void removeThrottlingFromCache(String apiId) {
        removeFromListCache(CacheType.THROTTLING_POLICIES, apiId);
    }

    /**
     * Drops the entries of the API's policy holders: the API itself and its operations, whose
     * identifiers start with the API id.
     */
    private static void removeFromListCache(CacheType type, String apiId) {
        Object cache = CACHES.get(type);
        if (apiId == null || !(cache instanceof ICacheList)) {
            return;
        }
        @SuppressWarnings("unchecked")
        ICacheList<String, ?> list = (ICacheList<String, ?>) cache;
        for (String key : new ArrayList<>(list.keySet())) {
            if (key != null && key.startsWith(apiId)) {
                list.remove(key);
            }
        }
    }
}
