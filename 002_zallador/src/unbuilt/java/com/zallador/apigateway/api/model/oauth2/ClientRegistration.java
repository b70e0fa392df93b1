package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewaySecret;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;

/**
 * Because the array getters never return null, redirectUris and clScopes are written as empty
 * arrays even when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "oauth2clientregistration")
public class ClientRegistration {

    /**
     * Besides being the document id, clientId is the base of the secret's mask handle name.
     */
    @Id
    private String clientId;
    private String name;
    private String version;
    private String type;
    private int tokenLifetime;
    private int tokenRefreshLimit;
    /**
     * Shown in the API model as a plain string, though it is held as a GatewaySecret.
     */
    @ApiModelProperty(name = "clientSecret", dataType = "java.lang.String")
    private GatewaySecret clientSecret;
    private boolean enabled;
    private String notes;
    private String[] redirectUris;
    private String[] clScopes;
    /**
     * By default the authorization code, implicit and client credentials grants are allowed and
     * resource owner is not.
     */
    private boolean authCodeAllowed = true;
    private boolean implicitAllowed = true;
    private boolean clientCredentialsAllowed = true;
    private boolean resourceOwnerAllowed = false;
    private String approvalpgTitle;
    private String approvalpgHeading;
    private String approvalpgLogoFilename;
    private String approvalpgFooter;
    private String approvalpgFilename;

    /**
     * @return the clientId
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * @param clientId the clientId to set
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
        // Either setter may run first; the mask is attached by whichever of the two runs when both
        // the id and the secret are present.
        if (clientSecret != null && this.clientId != null) {
            clientSecret.setMaskable(getClientSecretMask());
        }
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the tokenRefreshLimit
     */
    public int getTokenRefreshLimit() {
        return tokenRefreshLimit;
    }

    /**
     * @param tokenRefreshLimit the tokenRefreshLimit to set
     */
    public void setTokenRefreshLimit(int tokenRefreshLimit) {
        this.tokenRefreshLimit = tokenRefreshLimit;
    }

    /**
     * @return the tokenLifetime
     */
    public int getTokenLifetime() {
        return tokenLifetime;
    }

    /**
     * @param tokenLifetime the tokenLifetime to set
     */
    public void setTokenLifetime(int tokenLifetime) {
        this.tokenLifetime = tokenLifetime;
    }

    /**
     * @return the clientSecret
     */
    public GatewaySecret getClientSecret() {
        return clientSecret;
    }

    /**
     * @param clientSecret the clientSecret to set
     */
    public void setClientSecret(GatewaySecret clientSecret) {
        this.clientSecret = clientSecret;
        // Same rule as in setClientId: a secret set before any clientId gets no mask here.
        if (this.clientSecret != null && clientId != null) {
            this.clientSecret.setMaskable(getClientSecretMask());
        }
    }

    /**
     * @return the notes
     */
    public String getNotes() {
        return notes;
    }

    /**
     * @param notes the notes to set
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the redirectUris
     */
    public String[] getRedirectUris() {
        // Returns a copy, so callers cannot change the stored array; empty rather than null when
        // unset.
        if (redirectUris != null) {
            return redirectUris.clone();
        } else {
            return new String[0];
        }
    }

    /**
     * @param redirectUris the redirectUris to set
     */
    public void setRedirectUris(String[] redirectUris) {
        // Stores a copy so later changes to the caller's array do not reach this object; null
        // becomes an empty array.
        if (redirectUris != null) {
            this.redirectUris = Arrays.copyOf(redirectUris, redirectUris.length);
        } else {
            this.redirectUris = new String[0];
        }
    }

    /**
     * @return the clScopes
     */
    public String[] getClScopes() {
        if (clScopes != null) {
            return clScopes.clone();
        } else {
            return new String[0];
        }
    }

    /**
     * @param clScopes the clScopes to set
     */
    public void setClScopes(String[] clScopes) {
        // Null is turned into an empty array before copying, with the same result as
        // setRedirectUris.
        if (clScopes == null) {
            clScopes = new String[0];
        }

        this.clScopes = Arrays.copyOf(clScopes, clScopes.length);
    }

    /**
     * @return the approvalpgTitle
     */
    public String getApprovalpgTitle() {
        return approvalpgTitle;
    }

    /**
     * @param approvalpgTitle the approvalpgTitle to set
     */
    public void setApprovalpgTitle(String approvalpgTitle) {
        this.approvalpgTitle = approvalpgTitle;
    }

    /**
     * @return the approvalpgHeading
     */
    public String getApprovalpgHeading() {
        return approvalpgHeading;
    }

    /**
     * @param approvalpgHeading the approvalpgHeading to set
     */
    public void setApprovalpgHeading(String approvalpgHeading) {
        this.approvalpgHeading = approvalpgHeading;
    }

    /**
     * @return the approvalpgFooter
     */
    public String getApprovalpgFooter() {
        return approvalpgFooter;
    }

    /**
     * @param approvalpgFooter the approvalpgFooter to set
     */
    public void setApprovalpgFooter(String approvalpgFooter) {
        this.approvalpgFooter = approvalpgFooter;
    }

    /**
     * @return the approvalpgLogoFilename
     */
    public String getApprovalpgLogoFilename() {
        return approvalpgLogoFilename;
    }

    /**
     * @param approvalpgLogoFilename the approvalpgLogoFilename to set
     */
    public void setApprovalpgLogoFilename(String approvalpgLogoFilename) {
        this.approvalpgLogoFilename = approvalpgLogoFilename;
    }

    /**
     * @return the approvalpgFilename
     */
    public String getApprovalpgFilename() {
        return approvalpgFilename;
    }

    /**
     * @param approvalpgFilename the approvalpgFilename to set
     */
    public void setApprovalpgFilename(String approvalpgFilename) {
        this.approvalpgFilename = approvalpgFilename;
    }

    /**
     * @return the authCodeAllowed
     */
    public boolean isAuthCodeAllowed() {
        return authCodeAllowed;
    }

    /**
     * @param authCodeAllowed the authCodeAllowed to set
     */
    public void setAuthCodeAllowed(boolean authCodeAllowed) {
        this.authCodeAllowed = authCodeAllowed;
    }

    /**
     * @return the implicitAllowed
     */
    public boolean isImplicitAllowed() {
        return implicitAllowed;
    }

    /**
     * @param implicitAllowed the implicitAllowed to set
     */
    public void setImplicitAllowed(boolean implicitAllowed) {
        this.implicitAllowed = implicitAllowed;
    }

    /**
     * @return the clientCredentialsAllowed
     */
    public boolean isClientCredentialsAllowed() {
        return clientCredentialsAllowed;
    }

    /**
     * @param clientCredentialsAllowed the clientCredentialsAllowed to set
     */
    public void setClientCredentialsAllowed(boolean clientCredentialsAllowed) {
        this.clientCredentialsAllowed = clientCredentialsAllowed;
    }

    /**
     * @return the resourceOwnerAllowed
     */
    public boolean isResourceOwnerAllowed() {
        return resourceOwnerAllowed;
    }

    /**
     * @param resourceOwnerAllowed the resourceOwnerAllowed to set
     */
    public void setResourceOwnerAllowed(boolean resourceOwnerAllowed) {
        this.resourceOwnerAllowed = resourceOwnerAllowed;
    }

    /**
     * Ignored by Jackson so the mask never becomes part of the serialized entity.
     */
    @JsonIgnore
    public MaskableEntity.Maskable getClientSecretMask() {
        // The lambda reads clientId each time it runs, e.g. clientId "abc" gives the handle name
        // "abc-clientSecret".
        return () -> new MaskableEntity.Maskable.MaskHandle(clientId + "-clientSecret", false);
    }
}
