/*
 * A plain bean with a getter and a setter for each portal attribute; no field has an initial
 * value, so each stays null until it is set.
 */
package com.zallador.apigateway.model.accesstoken;

import java.util.List;

/**
 * An application as sent to the portal, with its access token details.
 */
public class PortalApplication {

    private String id;
    private String name;
    private String description;
    private String appId;
    private String userId;
    private String type;
    /**
     * Each entry may be a name/value pair or a typed group that holds nested pairs; the list stays
     * null until setAccessTokenDetails is called.
     */
    private List<Property> accessTokenDetails;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Property> getAccessTokenDetails() {
        return accessTokenDetails;
    }

    /**
     * Stores the given list itself, so later changes made through the caller or through
     * getAccessTokenDetails show up here.
     */
    public void setAccessTokenDetails(List<Property> accessTokenDetails) {
        this.accessTokenDetails = accessTokenDetails;
    }
}
