/*
 * Builds the lookup keys of an application from its HTTP header identifiers, one key per header
 * value, through a single stateless instance. The static key method holds the format, so a header
 * name and value received at run time only match an indexed application when they are turned into
 * a key by the same rule.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;

/**
 * Finds applications by HTTP headers of the request: indexes each header identifier value as
 * "name:value", the header name lower-cased (header names are case-insensitive).
 */
public final class HTTPHeadersBasedAppFinder implements Mapper<Application> {

    private static final HTTPHeadersBasedAppFinder INSTANCE = new HTTPHeadersBasedAppFinder();

    private HTTPHeadersBasedAppFinder() {
    }

    public static HTTPHeadersBasedAppFinder getInstance() {
        return INSTANCE;
    }

    /**
     * Both parts are trimmed, but only the name is lower-cased: (" X-Client ", " Abc ") gives
     * "x-client:Abc". Neither argument may be null.
     */
    public static String key(String headerName, String value) {
        return headerName.trim().toLowerCase(Locale.ROOT) + ":" + value.trim();
    }

    @Override
    public Collection<String> index(Application application) {
        Collection<String> keys = new LinkedHashSet<String>();
        if (application == null || application.getIdentifiers() == null) {
            return keys;
        }
        for (ApplicationIdentifier identifier : application.getIdentifiers()) {
            // Identifiers of every other type are ignored by this finder.
            if (identifier == null || identifier.getType() != IdentifierType.httpHeaders) {
                continue;
            }
            for (ApplicationIdentifier.NamedPair pair : identifier.getNamedValues()) {
                if (pair == null || pair.getName() == null || pair.getValues() == null) {
                    continue;
                }
                for (String value : pair.getValues()) {
                    // Blank values are skipped before key is called, so no key of the bare form
                    // "name:" is made.
                    if (value != null && !value.trim().isEmpty()) {
                        keys.add(key(pair.getName(), value));
                    }
                }
            }
        }
        return keys;
    }
}
