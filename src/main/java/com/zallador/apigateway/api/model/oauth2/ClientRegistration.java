/*
 * Holds one OAuth client registration: grant-type flags, token limits, approval page texts,
 * redirect URIs, scopes and a client secret. The secret's mask handle is built from clientId, so
 * setClientId and setClientSecret each re-apply it once both values are present, and the result
 * does not depend on which one is set first. The array properties are copied on every get and set.
 * writeSecret passes the writer on to the secret.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewaySecret;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;

/**
 * Hold certain properties on client registration in DCR
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "oauth2clientregistration")
@ApiModel(description = "Shows the configurations set for the oauth client, when using Dynamic Client Registration. This is a read only model. To update the configuration use the DynamicClientRegistrationConfig model.")
public class ClientRegistration extends OAuth2Entity implements MaskableEntity {

    /**
     * This value is also returned by getEntityId.
     */
    @Id
    @ApiModelProperty(name = "clientId", value =  "The client id")
    private String clientId;
    @ApiModelProperty(name = "name", value = "The client name")
    private String name;
    @ApiModelProperty(name = "version", value =  "The client version")
    private String version;
    @ApiModelProperty(name = "type", value =  "specifies whether the client is either public or confidential client")
    private String type;
    @ApiModelProperty(name = "tokenLifetime", value =  "Token life time")
    private int tokenLifetime;

    @ApiModelProperty(name = "tokenRefreshLimit", value =  "The number of times token can be refreshed")
    private int tokenRefreshLimit;
    /**
     * The field is a GatewaySecret, but the API docs describe it as a plain string.
     */
    @ApiModelProperty(name = "clientSecret", dataType = "java.lang.String")
    private GatewaySecret clientSecret;
    @ApiModelProperty(name = "enabled", value =  "Is the client enabled?")
    private boolean enabled;
    @ApiModelProperty(name = "notes", value =  "Notes on the client")
    private String notes;
    @ApiModelProperty(name = "redirectUris", value =  "List of redirect urls allowed for this client")
    private String[] redirectUris;
    @ApiModelProperty(name = "clScopes", value =  "The scopes associated with this client")
    private String[] clScopes;
    /**
     * Defaults when unset: authorization code, implicit and client credentials are allowed, and
     * resource owner is not.
     */
    @ApiModelProperty(name = "authCodeAllowed",  value =  "Option to choose Authorization code grant type")
    private boolean authCodeAllowed = true;
    @ApiModelProperty(name = "implicitAllowed",  value =  "Option to choose Implicit grant type")
    private boolean implicitAllowed = true;
    @ApiModelProperty(name = "clientCredentialsAllowed",  value =  "Option to choose Client Credentials grant type")
    private boolean clientCredentialsAllowed = true;
    @ApiModelProperty(name = "resourceOwnerAllowed",  value =  "Option to choose Resource Owner grant type")
    private boolean resourceOwnerAllowed = false;

    /**
     * Defaults to USE_GLOBAL_SETTING when the client has no setting of its own.
     */
    @ApiModelProperty(name = "pkceType", value = "OAuth client level options to apply PKCE security, for the public clients using authorization code grant type. Applicable only for local auth server.")
    private DynamicClientRegistrationConfig.PKCEType pkceType = DynamicClientRegistrationConfig.PKCEType.USE_GLOBAL_SETTING;

    @ApiModelProperty(name = "approvalpgTitle", value = "Approval page title")
    private String approvalpgTitle;
    @ApiModelProperty(name = "approvalpgHeading", value = "Approval page heading")
    private String approvalpgHeading;
    @ApiModelProperty(name = "approvalpgLogoFilename", value = "Approval page logo filename")
    private String approvalpgLogoFilename;
    @ApiModelProperty(name = "approvalpgFooter", value = "Approval page footer")
    private String approvalpgFooter;
    @ApiModelProperty(name = "approvalpgFilename", value = "Approval page file name")
    private String approvalpgFilename;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;

        // For example, if setClientSecret ran first while clientId was null, masking was skipped;
        // this call applies it. Changing the id later re-applies the mask with the new id.
        if (this.clientSecret != null && this.clientId != null) {
            this.clientSecret.setMaskable(getClientSecretMask());
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getTokenRefreshLimit() {
        return tokenRefreshLimit;
    }

    public void setTokenRefreshLimit(int tokenRefreshLimit) {
        this.tokenRefreshLimit = tokenRefreshLimit;
    }

    public int getTokenLifetime() {
        return tokenLifetime;
    }

    public void setTokenLifetime(int tokenLifetime) {
        this.tokenLifetime = tokenLifetime;
    }

    public GatewaySecret getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(GatewaySecret clientSecret) {
        this.clientSecret = clientSecret;
        // If clientId is still null, the mask is applied later by setClientId.
        if (this.clientSecret != null && this.clientId != null) {
            this.clientSecret.setMaskable(getClientSecretMask());
        }
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String[] getRedirectUris() {
        // Never returns null. It returns a copy, so a caller's changes do not reach this object.
        if (redirectUris != null) {
            return redirectUris.clone();
        }
        // The field is null until the setter runs, so a new empty array is returned.
        return new String[0];
    }

    public void setRedirectUris(String[] redirectUris) {
        if (redirectUris != null) {
            // Stores a copy. A null input is stored as an empty array.
            this.redirectUris = Arrays.copyOf(redirectUris, redirectUris.length);
        } else {
            this.redirectUris = new String[0];
        }
    }

    public String[] getClScopes() {
        if (clScopes != null) {
            return clScopes.clone();
        }
        return new String[0];
    }

    public void setClScopes(String[] clScopes) {
        // Reassigns the parameter so that a null input also goes through the copy below as an
        // empty array.
        if (clScopes == null)
            clScopes = new String[0];
        this.clScopes = Arrays.copyOf(clScopes, clScopes.length);
    }


    public String getApprovalpgTitle() {
        return approvalpgTitle;
    }

    public void setApprovalpgTitle(String approvalpgTitle) {
        this.approvalpgTitle = approvalpgTitle;
    }

    public String getApprovalpgHeading() {
        return approvalpgHeading;
    }

    public void setApprovalpgHeading(String approvalpgHeading) {
        this.approvalpgHeading = approvalpgHeading;
    }


    public String getApprovalpgFooter() {
        return approvalpgFooter;
    }

    public void setApprovalpgFooter(String approvalpgFooter) {
        this.approvalpgFooter = approvalpgFooter;
    }

    public String getApprovalpgLogoFilename() {
        return approvalpgLogoFilename;
    }

    public void setApprovalpgLogoFilename(String approvalpgLogoFilename) {
        this.approvalpgLogoFilename = approvalpgLogoFilename;
    }

    public String getApprovalpgFilename() {
        return approvalpgFilename;
    }

    public void setApprovalpgFilename(String approvalpgFilename) {
        this.approvalpgFilename = approvalpgFilename;
    }

    public boolean isAuthCodeAllowed() {
        return authCodeAllowed;
    }

    public void setAuthCodeAllowed(boolean authCodeAllowed) {
        this.authCodeAllowed = authCodeAllowed;
    }

    public boolean isImplicitAllowed() {
        return implicitAllowed;
    }

    public void setImplicitAllowed(boolean implicitAllowed) {
        this.implicitAllowed = implicitAllowed;
    }

    public boolean isClientCredentialsAllowed() {
        return clientCredentialsAllowed;
    }

    public void setClientCredentialsAllowed(boolean clientCredentialsAllowed) {
        this.clientCredentialsAllowed = clientCredentialsAllowed;
    }

    public boolean isResourceOwnerAllowed() {
        return resourceOwnerAllowed;
    }

    public void setResourceOwnerAllowed(boolean resourceOwnerAllowed) {
        this.resourceOwnerAllowed = resourceOwnerAllowed;
    }

    public DynamicClientRegistrationConfig.PKCEType getPkceType() {
        return pkceType;
    }

    public void setPkceType(DynamicClientRegistrationConfig.PKCEType pkceType) {
        this.pkceType = pkceType;
    }

    @JsonIgnore
    public Maskable getClientSecretMask() {
        // The lambda reads clientId when it is invoked, not when it is created. With clientId
        // "abc" the handle name is "abc-clientSecret".
        return () -> new Maskable.MaskHandle(clientId + "-clientSecret", false);
    }

    /**
     * Excluded from JSON, so the id is serialized only as clientId.
     */
    @Override
    @JsonIgnore
    public String getEntityId() {
        return clientId;
    }

    /**
     * Ignores its argument; the secret's mask comes from getClientSecretMask instead.
     */
    @Override
    public void setMaskable(Maskable maskable) {

    }

    @Override
    public void writeSecret(SecretsStore.Writer writer) {

        // Without a client secret, nothing is written.
        if (clientSecret != null) {
            clientSecret.writeSecret(writer);
        }
    }
}
