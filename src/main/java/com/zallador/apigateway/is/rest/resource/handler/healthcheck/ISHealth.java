/*
 * Runs the IS health indicators and cuts the JSON object out of their raw text. It then lowercases
 * the text and binds it to ISHealthPayload, whose validateHealth decides between GREEN and YELLOW.
 * The elapsed time from the base class is added after validation. Every failure, from an empty
 * payload to an unexpected format or a parse error, becomes an error result carrying the exception
 * text.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.is.health.SagHealthIndicatorException;
import com.zallador.is.health.SagHealthIndicatorManager;

import java.util.Locale;

public class ISHealth extends AbstractHealthCheck {
    @Override
    public HealthResult checkHealth() {
        try {
            String isHealthPayload = getISHealthFromService();
            if (isHealthPayload.isEmpty()) {
                return new HealthErrorResult("No data for IS health check");
            }
            // convert to lower case to normalize keys and values
            isHealthPayload = isHealthPayload.toLowerCase(Locale.US);
            ObjectMapper mapper = new ObjectMapper();
            // don't serialize null values
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            ISHealthPayload isPayload = mapper.readValue(isHealthPayload, ISHealthPayload.class);
            HealthState finalState = isPayload.validateHealth();
            isPayload.setResponseTimeMsec(getElapsedTime());
            return new HealthResult(isPayload, finalState);
        } catch (Exception e) {
            return new HealthErrorResult(e.toString());
        }
    }

    protected String getISHealthFromService() throws SagHealthIndicatorException {
        String jsonResult = SagHealthIndicatorManager.current().executeHealthIndicators();
        // extract the JSON object from the raw result
        int off = jsonResult.indexOf('{');
        if (off < 0) {
            throw new IllegalArgumentException("Unexpected payload from IS health check");
        }
        jsonResult = jsonResult.substring(off);
        // Example: text like ...{"status":"up"}, contentType=... is cut to {"status":"up"}.
        // Without the contentType marker, everything from the first brace to the end is kept.
        off = jsonResult.indexOf("}, contentType=");
        if (off >= 0) {
            jsonResult = jsonResult.substring(0, off + 1);
        }
        return jsonResult;
    }
}
