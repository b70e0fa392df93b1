/*
 * Serializable holder of one application's registration details, built either empty for Jackson or
 * from an id, API id list and timestamp, with the name and API names set afterwards.
 */
package com.zallador.apigateway.api.model.application.identifier;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegisteredApplicationDetails implements Serializable {
    private String applicationId;
    private List<String> apiIds;
    /**
     * Primitive long, so it reads 0 when never set and, unlike the other fields, is always written
     * to JSON, because NON_NULL does not drop primitives.
     */
    private long lastUpdated;
    private String applicationName;
    private List<String> apis;

    private static final long serialVersionUID = 1L;

    /**
     * What an approver sees of an application registration: the application, the ids and display
     * names of the APIs it asks for, and when the request was made.
     */
    public RegisteredApplicationDetails() {
    }

    /**
     * Leaves applicationName and apis null, so they are left out of JSON until their setters run;
     * the apiIds list reference is stored as passed, not copied.
     */
    public RegisteredApplicationDetails(String applicationId, List<String> apiIds, long lastUpdated) {
        this.applicationId = applicationId;
        this.apiIds = apiIds;
        this.lastUpdated = lastUpdated;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public List<String> getApiIds() {
        return apiIds;
    }

    public void setApiIds(List<String> apiIds) {
        this.apiIds = apiIds;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public List<String> getApis() {
        return apis;
    }

    public void setApis(List<String> apis) {
        this.apis = apis;
    }
}
