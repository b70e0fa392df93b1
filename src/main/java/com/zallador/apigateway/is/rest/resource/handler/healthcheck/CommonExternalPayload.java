/*
 * Holds one external resource's health entry for Jackson to write as JSON, leaving out any null
 * field. The status starts as HealthState.GREEN's name until setStatus changes it. The response
 * time goes under the AbstractHealthCheck response-time key instead of its field name.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The health of one external resource (destination, external account): its type, name, status,
 * error text and response time.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommonExternalPayload {

    private String type;
    private String name;
    /**
     * An entry whose status is never set is still written, with GREEN's name.
     */
    private String status = HealthState.GREEN.getName();
    /**
     * Stays null unless set, so NON_NULL leaves it out of the JSON.
     */
    private String error;
    private String responseTimeMsec;

    public CommonExternalPayload(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * The getter and setter share this key, so writing and reading JSON use the same name.
     */
    @JsonProperty(AbstractHealthCheck.JSON_ELEMENT_RESPONSE_TIME)
    public String getResponseTimeMsec() {
        return responseTimeMsec;
    }

    @JsonProperty(AbstractHealthCheck.JSON_ELEMENT_RESPONSE_TIME)
    public void setResponseTimeMsec(String responseTimeMsec) {
        this.responseTimeMsec = responseTimeMsec;
    }
}
