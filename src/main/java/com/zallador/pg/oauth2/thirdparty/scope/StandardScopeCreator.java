/*
 * Mirrors local scope names onto an external OAuth provider through HTTP calls built from the
 * provider's configured endpoints, auth info and headers. Both create() and delete() first read
 * the provider's full scope list and match a scope by exact name to get its id. create() then
 * either POSTs a new scope or PUTs an update to a URL carrying that id, while delete() sends a
 * DELETE to an id-bearing URL. Request bodies are name and description maps merged with the
 * configured extended values for that endpoint type, turned into JSON by makeCall only when the
 * call runs.
 */
package com.zallador.pg.oauth2.thirdparty.scope;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.oauth2.ClientMetadataMapping;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoint;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.thirdparty.OAuthProvider;
import com.zallador.pg.oauth2.thirdparty.ThirdPartyCall;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps scopes at an external OAuth provider in step with local scope names, using whichever scope
 * endpoints the provider has configured. Each operation is skipped silently when its endpoint is
 * missing.
 */
public class StandardScopeCreator implements ScopeCreator {

    private static PGLoggingResources LOG_RES = new PGLoggingResources(StandardScopeCreator.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Holds the provider's endpoints, auth info and metadata mapping, and supplies them to every
     * call made by this instance.
     */
    private final OAuthProvider provider;

    public StandardScopeCreator(OAuthProvider provider) {
        this.provider = provider;
    }

    @Override
    public void create(String name, String desc) throws ThirdPartyCall.ErrorResponseException {
        // The read endpoint is checked first because the id lookup decides between create and
        // update, so without it nothing is sent even when the create or update endpoint is set.
        if (!provider.hasEndpoint(OAuth2Endpoints.Type.SCOPE_READ)) {
            logger.debugString("Scope read endpoint not set, ignoring scope creation");
            return;
        }

        // The lookup issues a fresh GET each time with no caching, so one create() costs a read
        // plus at most one write.
        String scopeId = getScopeId(name);
        // Null means no listed scope has this exact name; equals() is case-sensitive, so "orders"
        // and "Orders" are different scopes and "orders" would be created anew.
        if (scopeId == null) {
            createScope(name, desc);
        } else {
            updateScope(scopeId, name, desc);
        }
    }

    /**
     * Returns the id of the first listed scope whose "name" equals the given name, or null if none
     * matches. The name must not be null.
     */
    private String getScopeId(String name) throws ThirdPartyCall.ErrorResponseException {
        List<Map<String, Object>> scopes = readScopes();

        String scopeId = null;
        for (Map<String, Object> scope : scopes) {
            if (name.equals(scope.get("name"))) {
                scopeId = (String) scope.get("id");
                // Stopping at the first match means that when the provider lists duplicate names,
                // the scope that appears earliest in the response is the one used.
                break;
            }
        }
        return scopeId;
    }

    private void createScope(String name, String desc) throws ThirdPartyCall.ErrorResponseException {
        if (!provider.hasEndpoint(OAuth2Endpoints.Type.SCOPE_CREATE)) {
            logger.debugString("Scope create endpoint not set, ignoring scope creation");
            return;
        }

        // Name and description go in first, so a configured extended value with the key "name" or
        // "description" replaces them.
        Map<String, String> payload = new HashMap<>();
        payload.put("name", name);
        payload.put("description", desc);

        // Only extended values tagged SCOPE_CREATE are added, so values meant for update or other
        // endpoint types never reach this body.
        for (ClientMetadataMapping.ExtendedValue value : provider.getMetadataBuilder().getMetadataMapping().getExtendedValuesV2()) {
            if (value.getEndpointType() == OAuth2Endpoints.Type.SCOPE_CREATE)
                payload.put(value.getKey(), value.getValue());
        }
        OAuth2Endpoint endPoint = provider.getEndPoints().getEndpoint(OAuth2Endpoints.Type.SCOPE_CREATE);

        // The POST goes to the plain create URL, which carries no scope id.
        makePostThirdPartyCall(endPoint, provider, payload);
    }

    private void updateScope(String scopeId, String name, String desc) throws ThirdPartyCall.ErrorResponseException {
        if (!provider.hasEndpoint(OAuth2Endpoints.Type.SCOPE_UPDATE)) {
            logger.debugString("Scope update endpoint not set, ignoring scope update");
            return;
        }

        Map<String, String> payload = new HashMap<>();
        payload.put("name", name);
        payload.put("description", desc);

        // Only values tagged SCOPE_UPDATE are merged, and since they are put after name and
        // description they can overwrite those keys here as well.
        for (ClientMetadataMapping.ExtendedValue value : provider.getMetadataBuilder().getMetadataMapping().getExtendedValuesV2()) {
            if (value.getEndpointType() == OAuth2Endpoints.Type.SCOPE_UPDATE)
                payload.put(value.getKey(), value.getValue());
        }
        OAuth2Endpoint endPoint = provider.getEndPoints().getEndpoint(OAuth2Endpoints.Type.SCOPE_UPDATE);
        // The URL carries the scope id, while headers and the HTTPS decision come from the plain
        // endpoint.
        String endPointStr = provider.getEndPoints().getEndpointWithScopeId(OAuth2Endpoints.Type.SCOPE_UPDATE, scopeId);
        ThirdPartyCall<Void> tpCall = ThirdPartyCall.wrapHttpsIfRequired(endPoint, new ThirdPartyCall.HttpPut<>(endPointStr, provider.getAuthInfo(), endPoint.getHeaders()), provider.getEndPoints());

        // The PUT body holds the full name and description rather than only the changed fields.
        makeCall(payload, tpCall);
    }

    @Override
    public void delete(String name) throws ThirdPartyCall.ErrorResponseException {
        if (!provider.hasEndpoint(OAuth2Endpoints.Type.SCOPE_DELETE)) {
            logger.debugString("Scope delete endpoint not set, ignoring scope deletion");
            return;
        }

        String scopeId = getScopeId(name);
        // No matching scope means there is nothing to delete, so the method returns without
        // sending a request.
        if (scopeId == null)
            return;

        OAuth2Endpoint endPoint = provider.getEndPoints().getEndpoint(OAuth2Endpoints.Type.SCOPE_DELETE);
        String endPointStr = provider.getEndPoints().getEndpointWithScopeId(OAuth2Endpoints.Type.SCOPE_DELETE, scopeId);

        ThirdPartyCall<Void> tpCall = ThirdPartyCall.wrapHttpsIfRequired(endPoint, new ThirdPartyCall.HttpDelete<>(endPointStr, provider.getAuthInfo(), endPoint.getHeaders()), provider.getEndPoints());

        // The DELETE carries no body, so the body supplier returns null.
        tpCall.callOneWay(() -> null);
    }

    /**
     * Sends the map as JSON by POST to the endpoint's own URL with the provider's auth info and
     * the endpoint's headers; the raw Map lets callers pass any map that Jackson can serialize.
     */
    public static void makePostThirdPartyCall(OAuth2Endpoint endPoint, OAuthProvider provider, Map payload) throws ThirdPartyCall.ErrorResponseException {
        ThirdPartyCall<Void> tpCall = ThirdPartyCall.wrapHttpsIfRequired(endPoint, new ThirdPartyCall.HttpPost<>(endPoint.getEndpoint(), provider.getAuthInfo(), endPoint.getHeaders()), provider.getEndPoints());

        makeCall(payload, tpCall);
    }

    /**
     * Unlike updateScope, this PUT targets the endpoint's plain URL with no scope id added.
     */
    public static void makePutThirdPartyCall(OAuth2Endpoint endPoint, OAuthProvider provider, Map payload) throws ThirdPartyCall.ErrorResponseException {
        ThirdPartyCall<Void> tpCall = ThirdPartyCall.wrapHttpsIfRequired(endPoint, new ThirdPartyCall.HttpPut<>(endPoint.getEndpoint(), provider.getAuthInfo(), endPoint.getHeaders()), provider.getEndPoints());

        makeCall(payload, tpCall);
    }

    /**
     * The body is built only when the call runs. If serialization fails, an empty body is sent and
     * no error is raised.
     */
    private static void makeCall(Map payload, ThirdPartyCall<Void> tpCall) throws ThirdPartyCall.ErrorResponseException {
        tpCall.callOneWay(() -> {
            // A new ObjectMapper is built on each call, so no mapper state is shared between
            // requests.
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.writeValueAsBytes(payload);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
                return new byte[0];
            }
        });
    }

    private List<Map<String, Object>> readScopes() throws ThirdPartyCall.ErrorResponseException {
        OAuth2Endpoint endPoint = provider.getEndPoints().getEndpoint(OAuth2Endpoints.Type.SCOPE_READ);
        ThirdPartyCall<List<Map<String, Object>>> tpCall = ThirdPartyCall.wrapHttpsIfRequired(endPoint, new ThirdPartyCall.HttpGet<>(endPoint.getEndpoint(), provider.getAuthInfo(), endPoint.getHeaders()), provider.getEndPoints());

        // The response must be a JSON array of objects. If parsing fails, an unchecked exception is
        // raised, so neither create() nor delete() goes on.
        return tpCall.call(data -> {
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Reading into Map[] turns each array element into a map of its JSON fields, where
                // "name" and "id" are the keys getScopeId looks up.
                Map<String, Object>[] allScopes = mapper.readValue(data, Map[].class);
                // Arrays.asList gives a fixed-size list backed by the array, which is enough
                // because callers only iterate it.
                return Arrays.asList(allScopes);
            } catch (IOException e) {
                e.printStackTrace();
                throw new UncheckedIOException(e);
            }
        }, () -> null);
    }

}
