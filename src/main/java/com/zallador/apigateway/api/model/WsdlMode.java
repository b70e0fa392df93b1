/*
 * Lists WSDL modes, each carrying the hyphenated text it prints as and is parsed from.
 */
package com.zallador.apigateway.api.model;

import java.util.ArrayList;
import java.util.List;

public enum WsdlMode {
    SERVICE_PORT("service-port"),
    SERVICE_ONLY("service-only"),
    MEDIATOR_COMP("mediator-comp");

    private String action;

    WsdlMode(String action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return action;
    }

    /**
     * Ignores case, so "Service-Only" gives SERVICE_ONLY; null or unknown text falls back to
     * SERVICE_PORT without an error.
     */
    public static WsdlMode getMode(String parameter) {
        for (WsdlMode m : values()) {
            if (m.toString().equalsIgnoreCase(parameter)) {
                return m;
            }
        }

        return WsdlMode.SERVICE_PORT;
    }

    /**
     * Builds a new list of those texts in declaration order.
     */
    public static List<String> getAllValues() {
        List<String> l = new ArrayList<>();
        for (WsdlMode m : values()) {
            l.add(m.toString());
        }
        return l;
    }
}
