/*
 * Holds the token id and application id that are bound from a portal token-publish response by
 * JSON mapping and setters in this package.
 */
package com.zallador.apigateway.managers;

class AccessTokenResponse {
    private String accessTokenUuid;
    private String applicationId;

    public String getAccessTokenUuid() {
        return accessTokenUuid;
    }

    public void setAccessTokenUuid(String accessTokenUuid) {
        this.accessTokenUuid = accessTokenUuid;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }
}
