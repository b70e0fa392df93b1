/*
 * OAuth 2 security scheme whose type is set to "oauth2" on construction. It holds authorization
 * and token URLs, an optional refresh URL, a flow name, a list of authorization grants and a map
 * from scopes to their descriptions.
 */
package com.zallador.apigateway.api.model.rest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OAuth2Definition extends AbstractSecuritySchemeDefinition {
    private String authorizationUrl;
    private List<String> authorizationGrants;
    private String tokenUrl;
    private String flow;
    /**
     * Raw map, filled by addScope with scope names mapped to descriptions, or replaced as a whole
     * by setScopes.
     */
    private Map scopes;
    public static final String TYPE_OAUTH2 = "oauth2";
    private String refreshUrl = null;

    public String getRefreshUrl() {
        return refreshUrl;
    }

    public void setRefreshUrl(String refreshUrl) {
        this.refreshUrl = refreshUrl;
    }

    public OAuth2Definition() {
        type = TYPE_OAUTH2;
    }


    public void setAuthorizationGrants(List<String> authorizationGrants) {
        this.authorizationGrants = authorizationGrants;
    }

    public List<String> getAuthorizationGrants() {
        return this.authorizationGrants;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public void setAuthorizationUrl(String authorizationUrl) {
        this.authorizationUrl = authorizationUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public Map getScopes() {
        return scopes;
    }

    public void setScopes(Map scopes) {
        this.scopes = scopes;
    }

    /**
     * Creates the scope map on first use; adding a scope name that is already present replaces its
     * description, so each scope appears only once.
     */
    public void addScope(String scope, String description) {
        if (scopes == null) {
            scopes = new HashMap();
        }
        scopes.put(scope, description);
    }

}
