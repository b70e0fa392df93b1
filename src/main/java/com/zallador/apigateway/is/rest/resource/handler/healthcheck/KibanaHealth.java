/*
 * Requests Kibana's status endpoint, binds the body to KibanaHealthPayload and turns its overall
 * level into a state before validating it. A level other than available produces an error result
 * that still carries the payload. Only a healthy result gets the elapsed response time. Exceptions
 * from the request or from parsing become error results holding the exception text.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.security.http.AbstractHttpClient;
import com.zallador.apigateway.core.security.http.BasicHttpClient;

public class KibanaHealth extends AbstractHealthCheck {

    @Override
    public HealthResult checkHealth() {
        try {
            String kibanaHealthPayload = performHealthCheck();
            if (kibanaHealthPayload.length() == 0) {
                return new HealthErrorResult("No data for Kibana health check");
            }
            ObjectMapper mapper = new ObjectMapper();
            // don't serialize null values
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            KibanaHealthPayload kibanaPayload = mapper.readValue(kibanaHealthPayload, KibanaHealthPayload.class);
            // setState must run before setLevel(null), because it reads the level. Clearing the
            // level afterwards leaves only the derived state in the payload.
            kibanaPayload.getStatus().getOverall().setState(); // transform level to proper status
            kibanaPayload.getStatus().getOverall().setLevel(null);
            if (!kibanaPayload.validateHealth()) {
                return new HealthErrorResult(kibanaPayload, "Kibana is unhealthy");
            }

            kibanaPayload.setResponseTimeMsec(getElapsedTime());
            return new HealthResult(kibanaPayload);
        } catch (Exception e) {
            return new HealthErrorResult(e.toString());
        }
    }

    protected String performHealthCheck() throws AbstractHttpClient.ErrorResponse {
        String kibanaUrl = HealthUtils.getKibanaUrl();
        final String url = kibanaUrl + "/api/status";
        // Sends a GET to the configured or default Kibana entry with "/api/status" appended and
        // returns the response body unchanged.
        return new BasicHttpClient().getBuilder().withUrl(url).buildGetRequest().perform().getBody();
    }
}
