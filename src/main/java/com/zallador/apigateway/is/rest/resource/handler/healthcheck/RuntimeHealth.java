/*
 * Reports GREEN with start mode "up" once the delayed startup refresh is done. Otherwise it
 * returns an error result with RED status and start mode "starting". The linked map keeps "status"
 * before "start_mode" in the payload.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import java.util.LinkedHashMap;
import java.util.Map;

public class RuntimeHealth extends AbstractHealthCheck {
    public static final String JSON_ELEMENT_START_MODE = "start_mode";
    private static final String START_MODE_VALUE_UP = "up";
    private static final String START_MODE_VALUE_STARTING = "starting";

    @Override
    public HealthResult checkHealth() {
        Map<String, String> resultMap = new LinkedHashMap<>();
        if (HealthUtils.isStartupDone()) {
            resultMap.put("status", HealthState.GREEN.getName());
            resultMap.put(JSON_ELEMENT_START_MODE, START_MODE_VALUE_UP);
            return new HealthResult(resultMap);
        } else {
            resultMap.put("status", HealthState.RED.getName());
            resultMap.put(JSON_ELEMENT_START_MODE, START_MODE_VALUE_STARTING);
        }
        return new HealthErrorResult(resultMap, "startup not finished");
    }
}
