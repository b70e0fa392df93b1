/*
 * Maps auth server aliases to their authorize, access-token and refresh-token URLs. Each alias
 * keeps one OAuth2URIInfo, whose URLs are fixed, inside a HashMap that can be changed.
 */
package com.zallador.apigateway.api.model.application;

import java.util.HashMap;
import java.util.Map;

public class OAuth2URIInfoMap {
    private Map<String, OAuth2URIInfo> uriInfoMap;
    
    public OAuth2URIInfoMap() {
        uriInfoMap = new HashMap<>();
    }
    
    public static class OAuth2URIInfo {

        private final String authorizeUrl;
        private final String accessTokenUrl;
        private final String refreshTokenUri;

        public OAuth2URIInfo(String authorizeUrl, String accessTokenUrl, String refreshTokenUri) {
            this.authorizeUrl = authorizeUrl;
            this.accessTokenUrl = accessTokenUrl;
            this.refreshTokenUri = refreshTokenUri;
        }

        /**
         * Creates an entry with all three URLs null.
         */
        public OAuth2URIInfo() {
            this(null, null, null);
        }
        
        public String getAuthorizeUrl() { 
            return this.authorizeUrl;
        }

        public String getAccessTokenUrl() {
            return this.accessTokenUrl;
        }
        
        public String getRefreshTokenUri() {
            return this.refreshTokenUri;
        }
    }
    
    /**
     * Putting an existing alias replaces its earlier entry, and the HashMap accepts a null alias
     * and a null info.
     */
    public void putUriInfo(String aAuthServAlias, OAuth2URIInfo info) {
        uriInfoMap.put(aAuthServAlias, info);
    }

    /**
     * Returns the live map, so changes made through it affect this object.
     */
    public Map<String, OAuth2URIInfo> getMap() {
        return uriInfoMap;
    }

}
