package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An event sent to custom destinations: the ids (or names) of the destinations, the event data
 * and the invocation it came from.
 */
public class CustomDestinationEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> policyActionIds;
    private final Map<String, Object> eventData;
    private final ServiceInvokeEvent sie;

    public CustomDestinationEvent(List<String> policyActionIds, Map<String, Object> eventData, ServiceInvokeEvent sie) {
        this.policyActionIds = policyActionIds == null ? new ArrayList<>() : policyActionIds;
        this.eventData = eventData == null ? new LinkedHashMap<>() : eventData;
        this.sie = sie;
    }

    public List<String> getPolicyActionIds() {
        return policyActionIds;
    }

    public Map<String, Object> getEventData() {
        return eventData;
    }

    public ServiceInvokeEvent getSie() {
        return sie;
    }
}
