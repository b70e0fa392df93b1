package com.zallador.pg.pgmen.cache.result;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IGenericCache;
import com.zallador.pg.rest.RestMessageContext;

import java.nio.charset.StandardCharsets;

/**
 * Serves and stores API responses for the service result cache policy. The policy puts the
 * cache key of the request on the message context; without a key nothing is cached.
 */
public class ResultCacheManager {

    /** Context property holding the cache key of the request. */
    public static final String CACHE_KEY = "ServiceResultCacheKey";

    /** Context property holding how long a result may be served, such as "30m" or "2h". */
    public static final String TIME_TO_LIVE = "ServiceResultCacheElementTimeToLive";

    /** Context property holding the largest payload, in bytes, that is cached. */
    public static final String MAX_PAYLOAD_SIZE = "Max_Payload_size";

    /** Context property set when the response came from the cache. */
    public static final String CACHE_HIT = "ServiceResultCacheHit";

    private final IGenericCache<ServiceResultPayloadUnit> cache;

    public ResultCacheManager() {
        this(CacheManager.instance().getServiceResultCache());
    }

    public ResultCacheManager(IGenericCache<ServiceResultPayloadUnit> cache) {
        this.cache = cache;
    }

    /**
     * Puts the cached response of the request on the context and returns true, or returns false
     * when there is none.
     */
    public boolean populateResponseFromCache(RestMessageContext context) {
        String key = key(context);
        if (key == null) {
            return false;
        }
        ServiceResultPayloadUnit unit = cache.get(key);
        if (unit == null) {
            return false;
        }
        if (unit.isExpired()) {
            cache.remove(key);
            return false;
        }
        IContent content = context.createContent();
        content.setContentType(unit.getContentType());
        content.setContent(unit.getPayload());
        context.setResponseContent(content);
        context.setProperty(CACHE_HIT, Boolean.TRUE);
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        if (sie != null) {
            sie.setCachedResponse("Cached");
        }
        return true;
    }

    public void cacheResultIfEnabled(RestMessageContext context) {
        IContent response = context.getResponseContent();
        cacheResultIfEnabled(context, response == null ? null : response.getContent());
    }

    /**
     * Stores the payload as the response of the request when the request has a cache key, the
     * response is not a fault and the payload is not larger than allowed.
     */
    public void cacheResultIfEnabled(RestMessageContext context, Object payload) {
        String key = key(context);
        if (key == null || payload == null || context.isFaultResponse() || Boolean.TRUE.equals(context.getProperty(CACHE_HIT))) {
            return;
        }
        long maxSize = parseLong(context.getProperty(MAX_PAYLOAD_SIZE), -1);
        if (maxSize >= 0 && size(payload) > maxSize) {
            return;
        }
        String apiId = context.getService() == null ? null : context.getService().getApiId();
        ServiceResultPayloadUnit unit = new ServiceResultPayloadUnit(apiId, payload);
        IContent response = context.getResponseContent();
        unit.setContentType(response == null ? null : response.getContentType());
        unit.setTimeToLiveMillis(timeToLive(context.getProperty(TIME_TO_LIVE)));
        cache.put(key, unit);
    }

    private String key(RestMessageContext context) {
        Object key = context == null ? null : context.getProperty(CACHE_KEY);
        return key == null ? null : key.toString();
    }

    private static long size(Object payload) {
        if (payload instanceof byte[]) {
            return ((byte[]) payload).length;
        }
        return String.valueOf(payload).getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * "30s", "30m", "2h" or "1d"; a bare number is minutes. Not positive when absent or unreadable.
     */
    static long timeToLive(Object value) {
        if (value == null) {
            return 0;
        }
        String text = value.toString().trim().toLowerCase();
        if (text.isEmpty()) {
            return 0;
        }
        long unit = 60_000L;
        char last = text.charAt(text.length() - 1);
        if (Character.isLetter(last)) {
            text = text.substring(0, text.length() - 1).trim();
            switch (last) {
                case 's':
                    unit = 1000L;
                    break;
                case 'h':
                    unit = 3_600_000L;
                    break;
                case 'd':
                    unit = 86_400_000L;
                    break;
                default:
                    unit = 60_000L;
            }
        }
        return parseLong(text, 0) * unit;
    }

    private static long parseLong(Object value, long fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
