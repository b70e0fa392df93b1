/*
 * Flattens an API's descriptive metadata (terms of service, contact, license and external
 * documentation) into a list of string portal properties. generateProperties merges the small maps
 * built by one helper per section into a single HashMap keyed by fixed labels, then wraps each
 * entry as a Property. The helpers read nested getters through resolve, which turns a
 * NullPointerException anywhere in a getter chain into an empty Optional, so an absent section
 * adds no entries.
 */
package com.zallador.apigateway.acdl.rest.mappers;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.apigateway.api.model.rest.ExternalDocs;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.model.api.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class PortalRESTPropertiesMapper {

    /**
     * Because entries pass through a HashMap, each label appears at most once and the order of the
     * returned list is not defined. Each Property uses its label as both the localised name and
     * the key, with type "STRING".
     */
    public static List<Property> generateProperties(RestAPI restAPI) {
        Map<String, String> properties = new HashMap<>();
        // The terms, contact and license sections are read only when the info object exists.
        if(restAPI.getInfo() != null) {
            properties.putAll(getTerms(restAPI));
            properties.putAll(getContacts(restAPI));
            properties.putAll(getLicense(restAPI));
        }
        if (CollectionUtils.neitherNullNorEmpty(restAPI.getExternalDocs())) {
            properties.putAll(getExternalDocs(restAPI));
        }
        List<Property> apiProperties = new ArrayList<>();
        properties.entrySet().stream().map(e -> new Property(AbstractBuilder.createI18NString(e.getKey()),
                e.getKey(), e.getValue(), "STRING")).forEach(apiProperties::add);
        return apiProperties;
    }

    private static Map<String, String> getTerms(RestAPI api) {
        Map<String, String> properties = new HashMap<>();
        resolve(() -> api.getInfo().getTermsOfService())
                .ifPresent(e -> properties.put("Terms Of Service", api.getInfo().getTermsOfService()));
        return properties;
    }

    private static Map<String, String> getLicense(RestAPI api) {
        Map<String, String> properties = new HashMap<>();
        // Only the license object itself is checked for presence, so a license with a name but no
        // URL still stores "License URL" with a null value.
        resolve(() -> api.getInfo().getLicense())
                .ifPresent(e -> properties.put("License Name", api.getInfo().getLicense().getName()));
        resolve(() -> api.getInfo().getLicense())
                .ifPresent(e -> properties.put("License URL", api.getInfo().getLicense().getUrl()));
        return properties;
    }

    private static Map<String, String> getExternalDocs(RestAPI api) {
        Map<String, String> properties = new HashMap<>();
        // Only the first external document is used. The emptiness check in generateProperties
        // keeps get() from throwing NoSuchElementException. A null description or URL is stored as
        // a null value.
        ExternalDocs externalDocs = api.getExternalDocs().stream().findFirst().get();
        properties.put("External Document Description", externalDocs.getDescription());
        properties.put("External Document Url", externalDocs.getUrl());
        return properties;
    }

    private static Map<String, String> getContacts(RestAPI api) {
        Map<String, String> properties = new HashMap<>();
        // Each contact field is checked on its own, so only non-null fields are added; a missing
        // contact object makes all three chains throw, and all three are skipped.
        resolve(() -> api.getInfo().getContact().getUrl())
                .ifPresent(e -> properties.put("Contact URL", api.getInfo().getContact().getUrl()));
        resolve(() -> api.getInfo().getContact().getEmail())
                .ifPresent(e -> properties.put("Contact Email", api.getInfo().getContact().getEmail()));
        resolve(() -> api.getInfo().getContact().getName())
                .ifPresent(e -> properties.put("Contact Name", api.getInfo().getContact().getName()));
        return properties;
    }

    // Evaluates a getter chain, treating a null anywhere along it as an absent value.
    private static <T> Optional<T> resolve(Supplier<T> resolver) {
        try {
            T result = resolver.get();
            return Optional.ofNullable(result);
        } catch (NullPointerException e) { // NOSONAR
            return Optional.empty();
        }
    }

}
