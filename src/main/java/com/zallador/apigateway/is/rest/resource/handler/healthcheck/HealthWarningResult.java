/*
 * Turns a message into a YELLOW health result whose payload map holds YELLOW's name under "status"
 * and the message under "error".
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import java.util.HashMap;
import java.util.Map;

public class HealthWarningResult extends HealthResult {
    public HealthWarningResult(String message) {
        super(getWarningPl(message));
        setState(HealthState.YELLOW);
    }

    private static Object getWarningPl(String message) {
        Map<String, String> map = new HashMap<>();
        map.put("status", HealthState.YELLOW.getName());
        map.put("error", message);
        return map;
    }
}
