package com.zallador.pg.mediators.enforce.appfinders;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.function.Predicate;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;

/**
 * Indexes an application by the values of its identifiers of one type, trimmed (and lower-cased when
 * the values are case-insensitive), optionally keeping only the values a filter accepts.
 */
public class IdentifierValuesMapper implements Mapper<Application> {

    private final IdentifierType type;

    private final boolean lowerCase;

    private final Predicate<String> filter;

    public IdentifierValuesMapper(IdentifierType type, boolean lowerCase, Predicate<String> filter) {
        this.type = type;
        this.lowerCase = lowerCase;
        this.filter = filter;
    }

    public IdentifierType getIdentifierType() {
        return type;
    }

    @Override
    public Collection<String> index(Application application) {
        Collection<String> keys = new LinkedHashSet<String>();
        if (application == null || application.getIdentifiers() == null) {
            return keys;
        }
        for (ApplicationIdentifier identifier : application.getIdentifiers()) {
            if (identifier == null || identifier.getType() != type) {
                continue;
            }
            for (String value : identifier.getAllValues()) {
                String key = normalize(value);
                if (key != null && (filter == null || filter.test(key))) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * @return the key of an identifier value (or of a value received at run time), null for a blank one
     */
    public String normalize(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String key = value.trim();
        return lowerCase ? key.toLowerCase(Locale.ROOT) : key;
    }
}
