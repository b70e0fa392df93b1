/*
 * Keys an application by each of its allowed JavaScript origins, brought into one form by
 * normalize so that the same origin written in another case or with trailing slashes gives the
 * same key.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.Mapper;

/**
 * Indexes an application by the JavaScript origins allowed to call with it (lower-cased, without a
 * trailing "/").
 */
public class JSOriginMapper implements Mapper<Application> {

    public static String normalize(String origin) {
        String key = origin.trim().toLowerCase(Locale.ROOT);
        while (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }

    @Override
    public Collection<String> index(Application application) {
        Collection<String> keys = new LinkedHashSet<String>();
        if (application == null || application.getJsOrigins() == null) {
            return keys;
        }
        for (String origin : application.getJsOrigins()) {
            // Blank origins are skipped, since normalize would turn them into the empty key.
            if (origin != null && !origin.trim().isEmpty()) {
                keys.add(normalize(origin));
            }
        }
        return keys;
    }
}
