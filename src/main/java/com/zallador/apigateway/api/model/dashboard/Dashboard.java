package com.zallador.apigateway.api.model.dashboard;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import java.io.Serializable;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(indexName = ".kibana", typeName = "")
public class Dashboard implements GatewayEntity, Serializable {
    private Map<String, Object> dashboard;
    private String dashboardId;
    private String dashboardTitle;

    private static final long serialVersionUID = 1L;

    /**
     * A saved dashboard of the analytics UI, kept with the UI's other saved objects in ".kibana"
     * (ids "dashboard:<id>"). "dashboard" holds the stored document (title,
     * panels, search source...); id, title and whether it is an API-specific dashboard are derived
     * from it by the repository.
     */
    @JsonProperty("APISpecificDashboard")
    private boolean apiSpecificDashboard;

    @JsonProperty("APISpecificDashboard")
    public boolean isAPISpecificDashboard() {
        return apiSpecificDashboard;
    }

    @JsonProperty("APISpecificDashboard")
    public void setAPISpecificDashboard(boolean apiSpecificDashboard) {
        this.apiSpecificDashboard = apiSpecificDashboard;
    }

    public Map<String, Object> getDashboard() {
        return dashboard;
    }

    public void setDashboard(Map<String, Object> dashboard) {
        this.dashboard = dashboard;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }

    public String getDashboardTitle() {
        return dashboardTitle;
    }

    public void setDashboardTitle(String dashboardTitle) {
        this.dashboardTitle = dashboardTitle;
    }

    /**
     * The dashboard id is the entity id.
     */
    @JsonIgnore
    @Override
    public String getEntityId() {
        return dashboardId;
    }
}
