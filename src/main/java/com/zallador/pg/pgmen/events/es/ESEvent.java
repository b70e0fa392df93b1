/*
 * Pairs an event type with its document, a map of field names to values, for writing to
 * Elasticsearch. A null map is replaced by an empty LinkedHashMap, so getEventData never returns
 * null. A given map is kept by reference, not copied.
 */
package com.zallador.pg.pgmen.events.es;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event written to an Elasticsearch index: its type and its document.
 */
public class ESEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String eventType;
    private final Map<String, Object> eventData;

    public ESEvent(String eventType, Map<String, Object> eventData) {
        this.eventType = eventType;
        this.eventData = eventData == null ? new LinkedHashMap<>() : eventData;
    }

    public String getEventType() {
        return eventType;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }
}
