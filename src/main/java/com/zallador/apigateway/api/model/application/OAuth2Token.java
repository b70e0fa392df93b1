/*
 * A serializable OAuth2 client record exposed in the Swagger model, carrying type, id, secret,
 * name, scopes, expiration and refresh settings, and two URI collections. Scopes are cloned on
 * every get and set, while both collections are returned and replaced by reference. The copy
 * constructor builds a separate instance with its own array and lists. Equality and hashing cover
 * every field except the access token request URIs.
 */
package com.zallador.apigateway.api.model.application;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class OAuth2Token implements Serializable {

    /**
     * Fixed version id; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(name = "type", value = "type of the oauth2 client")
    private String type;

    @ApiModelProperty(name = "clientId", value = "unique identifier of the oauth2 client")
    private String clientId;

    @ApiModelProperty(name = "clientSecret", value = "the client secret")
    private String clientSecret;

    @ApiModelProperty(name = "clientName", value = "the name of the client")
    private String clientName;

    @ApiModelProperty(name = "scopes", value = "the scopes associated with the client")
    private String[] scopes;

    @ApiModelProperty(name = "expirationInterval", value = "the expiration interval")
    private String expirationInterval;

    @ApiModelProperty(name = "refreshCount", value = "number of times an access token can be refreshed")
    private String refreshCount;

    /**
     * Hidden from the API model and left out of equals and hashCode, so two tokens that differ
     * only here compare equal.
     */
    @ApiModelProperty(hidden = true)
    private Collection<String> accessTokenRequestURI = new ArrayList<String>();

    @ApiModelProperty(name = "redirectUris", value = "list of redirect uris")
    private Collection<String> redirectUris = new ArrayList<String>();

    /**
     * Leaves every string and the scope array null, while both collections start as empty lists.
     */
    public OAuth2Token() {
        super();

    }

    public OAuth2Token(OAuth2Token old) {
        super();
        // A null source yields a token in the same state as the no-arg constructor, since field
        // initializers have already run.
        if(old == null) {
            return;
        }
        this.type = old.type;
        this.clientId = old.clientId;
        this.clientSecret = old.clientSecret;
        this.clientName = old.clientName;
        if (old.scopes != null) {
            // Copies the array through a list so the new token never shares the source's array;
            // with scopes {"read","write"} the copy holds the same two values in a new array.
            this.scopes = Arrays.asList(old.scopes).toArray(new String[0]);
        }
        this.expirationInterval = old.expirationInterval;
        this.refreshCount = old.refreshCount;
        // Fresh lists take the source's elements, so later edits to either token's collections
        // stay separate, though the URI strings themselves are shared.
        this.accessTokenRequestURI = new ArrayList<>();
        this.accessTokenRequestURI.addAll(old.accessTokenRequestURI);
        this.redirectUris = new ArrayList<>();
        this.redirectUris.addAll(old.redirectUris);
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getExpirationInterval() {
        return expirationInterval;
    }

    public void setExpirationInterval(String expirationInterval) {
        this.expirationInterval = expirationInterval;
    }

    public String getRefreshCount() {
        return refreshCount;
    }

    public void setRefreshCount(String refreshCount) {
        this.refreshCount = refreshCount;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * Returns a copy, so callers editing the array cannot change this token; null stays null.
     */
    public String[] getScopes() {
        if (scopes == null) {
            return null;
        }
        else {
            return scopes.clone();
        }
    }

    public void setScopes(String[] value) {
        this.scopes = ((value == null) ? null : value.clone());
    }

    /**
     * @return the accessTokenRequestURI
     */
    public Collection<String> getAccessTokenRequestURI() {
        return accessTokenRequestURI;
    }

    /**
     * @param accessTokenRequestURI
     *            the accessTokenRequestURI to set
     */
    public void setAccessTokenRequestURI(Collection<String> accessTokenRequestURI) {
        this.accessTokenRequestURI = accessTokenRequestURI;
    }

    public Collection<String> getRedirectUris() {
        return redirectUris;
    }

    public void setRedirectUris(Collection<String> redirectUris) {
        this.redirectUris = redirectUris;
    }

    /**
     * Stores the type in lower case, so "Public" becomes "public"; null becomes "confidential",
     * the same value getType reports for an unset field.
     */
    public void setType(String type) {
        if (type == null) {
            this.type = "confidential";
        }
        else {
            this.type = type.toLowerCase();
        }
    }

    /**
     * Falls back to "confidential" only when the field was never set; the raw null stays in place
     * and is what equals and hashCode see.
     */
    public String getType() {
        if (type == null) {
            return "confidential";
        }
        else {
            return type;
        }
    }

    public String toString() {
        return "OAuth2Token: name: " + clientName + ", id: " + clientId + ", expiration: " + expirationInterval;
    }

    /**
     * Mixes the same fields that equals compares using the 31-multiplier scheme, with 0 for null,
     * so equal tokens hash alike; scopes hash by contents through Arrays.hashCode.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((clientId == null) ? 0 : clientId.hashCode());
        result = prime * result + ((clientName == null) ? 0 : clientName.hashCode());
        result = prime * result + ((clientSecret == null) ? 0 : clientSecret.hashCode());
        result = prime * result + ((expirationInterval == null) ? 0 : expirationInterval.hashCode());
        result = prime * result + ((redirectUris == null) ? 0 : redirectUris.hashCode());
        result = prime * result + ((refreshCount == null) ? 0 : refreshCount.hashCode());
        result = prime * result + Arrays.hashCode(scopes);
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    /**
     * Compares the raw fields, so a token whose type was never set is not equal to one set to
     * "confidential", even though getType returns the same value for both.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        OAuth2Token other = (OAuth2Token) obj;
        if (clientId == null) {
            if (other.clientId != null)
                return false;
        } else if (!clientId.equals(other.clientId))
            return false;
        if (clientName == null) {
            if (other.clientName != null)
                return false;
        } else if (!clientName.equals(other.clientName))
            return false;
        if (clientSecret == null) {
            if (other.clientSecret != null)
                return false;
        } else if (!clientSecret.equals(other.clientSecret))
            return false;
        if (expirationInterval == null) {
            if (other.expirationInterval != null)
                return false;
        } else if (!expirationInterval.equals(other.expirationInterval))
            return false;
        if (redirectUris == null) {
            if (other.redirectUris != null)
                return false;
        } else if (!redirectUris.equals(other.redirectUris))
            return false;
        if (refreshCount == null) {
            if (other.refreshCount != null)
                return false;
        } else if (!refreshCount.equals(other.refreshCount))
            return false;
        // Arrays.equals compares element by element, so two tokens holding separately cloned but
        // identical scopes are equal.
        if (!Arrays.equals(scopes, other.scopes))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

}
