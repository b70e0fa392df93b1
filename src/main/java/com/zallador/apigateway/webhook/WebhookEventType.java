/*
 * Lists the events a webhook can subscribe to, each tied to a colon-separated wire string. Jackson
 * reads and writes that string rather than the constant name, and value() resolves text from
 * callers against the same strings but more loosely.
 */
package com.zallador.apigateway.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

public enum WebhookEventType {

    @JsonProperty("migration:quiesce:designtime:completed")
    MIGRATION_QUIESCE_DESIGNTIME_COMPLETED("migration:quiesce:designtime:completed"),

    @JsonProperty("migration:quiesce:all:completed")
    MIGRATION_QUIESCE_ALL_COMPLETED("migration:quiesce:all:completed"),

    @JsonProperty("migration:reindex:core:completed")
    MIGRATION_REINDEX_CORE_COMPLETED("migration:reindex:core:completed"),

    @JsonProperty("migration:reindex:logsevents:completed")
    @Deprecated
    MIGRATION_REINDEX_LOGSEVENTS_COMPLETED("migration:reindex:logsevents:completed"),

    @JsonProperty("migration:reindex:analyticsandlogs:completed")
    MIGRATION_REINDEX_ANALYTICSANDLOGS_COMPLETED("migration:reindex:analyticsandlogs:completed"),

    @JsonProperty("migration:reindex:all:completed")
    MIGRATION_REINDEX_ALL_COMPLETED("migration:reindex:all:completed"),

    @JsonProperty("migration:transform:assets:competed")
    MIGRATION_TRANSFORM_ASSETS_COMPETED("migration:transform:assets:competed"),

    @JsonProperty("migration:clean:datastore:completed")
    MIGRATION_CLEAN_DATASTORE_COMPLETED("migration:clean:datastore:completed"),

    @JsonProperty("apigateway:server:started")
    APIGATEWAY_SERVER_STARTED("apigateway:server:started");

    /**
     * Marked JsonValue, so serializing a constant writes this string; for example,
     * MIGRATION_REINDEX_ALL_COMPLETED becomes migration:reindex:all:completed.
     */
    @JsonValue
    private final String name;

    private WebhookEventType(String name) {
        this.name = name;
    }

    /**
     * Trims and compares without regard to case, so " Apigateway:Server:Started " gives
     * APIGATEWAY_SERVER_STARTED. Null, blank or unmatched input gives null instead of an
     * exception, and deprecated constants still match.
     */
    public static WebhookEventType value(String name) {

        if (name == null)
            return null;

        String name1 = name.trim();

        if (name1.length() == 0)
            return null;

        return Arrays.stream(WebhookEventType.values()).filter(x -> x.name.equalsIgnoreCase(name1)).findFirst()
            .orElse(null);
    }

    /**
     * Returns the wire string, not the constant name.
     */
    @Override
    public String toString() {
        return name;
    }

}
