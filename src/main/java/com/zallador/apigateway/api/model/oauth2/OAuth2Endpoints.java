package com.zallador.apigateway.api.model.oauth2;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

public class OAuth2Endpoints implements Serializable {

    /**
     * Represents OAuth endpoints of Software AG API Gateway.
     *
     */
    public enum Type {
        CLIENT_REGISTRATION,
        CLIENT_UPDATE,
        CLIENT_DELETE,
        CLIENT_READ,
        SCOPE_CREATE,
        SCOPE_READ,
        SCOPE_DELETE,
        SCOPE_UPDATE
    }

    /**
     * EnumMap keeps entries in Type declaration order and rejects null keys.
     */
    private EnumMap<Type, OAuth2Endpoint> endpoints = new EnumMap<>(Type.class);
    private String keyStoreAlias;
    private String keyAlias;

    /**
     * @param type Type of endpoint.
     * @param endpoint OAuth2 Endpoint.
     */
    public void setEndpoint(OAuth2Endpoints.Type type, OAuth2Endpoint endpoint) {
        // A null type is dropped here because EnumMap.put would throw NullPointerException.
        if (type == null) {
            return;
        }

        // A null endpoint is stored as a mapping, and the lookups below then return null for that
        // type.
        endpoints.put(type, endpoint);
    }

    /**
     * @param type Type of endpoint.
     *
     * @return Endpoint of type.
     */
    public OAuth2Endpoint getEndpoint(OAuth2Endpoints.Type type) {
        return endpoints.get(type);
    }

    /**
     * @param type Type of endpoint.
     * @param scopeId Scope ID.
     *
     * @return Endpoint of type with provided Scope ID.
     */
    public String getEndpointWithScopeId(OAuth2Endpoints.Type type, String scopeId) {
        OAuth2Endpoint endpoint = endpoints.get(type);

        if (endpoint == null) {
            return null;
        }

        final String endpointStr = endpoint.getEndpoint();

        if (endpointStr != null) {
            // Every {scope_id} is replaced. For example, "/scopes/{scope_id}" with "s1" gives
            // "/scopes/s1". scopeId is read as a regex replacement string, so '$' and '\' in it
            // are treated specially. A null scopeId throws.
            return endpointStr.replaceAll("\\{scope_id\\}", scopeId);
        }

        return null;
    }

    /**
     * @param type Type of endpoint.
     * @param clientId Client ID.
     *
     * @return Endpoint of type with provided Client ID.
     */
    public String getEndpoint(OAuth2Endpoints.Type type, String clientId) {
        OAuth2Endpoint endpoint = endpoints.get(type);

        if (endpoint == null) {
            return null;
        }

        final String endpointStr = endpoint.getEndpoint();

        if (endpointStr != null) {
            // Every {client_id} is replaced under the same regex replacement rules as the scope
            // variant. For example, "/clients/{client_id}" with "c1" gives "/clients/c1".
            return endpointStr.replaceAll("\\{client_id\\}", clientId);
        }

        return null;
    }

    public Map<OAuth2Endpoints.Type, OAuth2Endpoint> getEndpoints() {
        // Returns the internal map, not a copy.
        return endpoints;
    }

    public void setEndpoints(Map<OAuth2Endpoints.Type, OAuth2Endpoint> endpoints) {
        // EnumMap's copy constructor throws IllegalArgumentException for an empty map that is not
        // an EnumMap. Empty and null inputs therefore get a fresh map instead.
        if (endpoints == null || endpoints.isEmpty()) {
            this.endpoints = new EnumMap<>(Type.class);
        } else {
            // The copy keeps later changes to the caller's map out of this object.
            this.endpoints = new EnumMap<>(endpoints);
        }
    }

    public String getKeyStoreAlias() {
        return keyStoreAlias;
    }

    public void setKeyStoreAlias(String keyStoreAlias) {
        this.keyStoreAlias = keyStoreAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

}
