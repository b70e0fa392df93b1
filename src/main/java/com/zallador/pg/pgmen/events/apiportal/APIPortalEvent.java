package com.zallador.pg.pgmen.events.apiportal;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event sent to an API portal: its type name, which is also the last part of the portal's
 * event URL, and its data as JSON-ready values.
 */
public class APIPortalEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String typeName;

    private final Map<String, Object> eventData;

    public APIPortalEvent(String typeName, Map<String, Object> eventData) {
        this.typeName = typeName;
        this.eventData = eventData == null ? new LinkedHashMap<>() : eventData;
    }

    public String getTypeName() {
        return typeName;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }
}
