/*
 * Connects the gateway's OAuth2 config-store interface to a third-party OAuth provider, sending
 * client registration create, read, update and delete to the HTTP endpoints that provider
 * configures. Each operation copies fields into a fresh metadata builder and looks up the endpoint
 * for its type. If that endpoint is not configured, it logs and returns; otherwise it sends an
 * HTTP call whose body the provider-specific request builder produces. Response bodies are turned
 * back into ClientRegistration by ClientRegMapper, and error responses become
 * ConfigStoreException. Scope lookup goes to the local config store, while the token,
 * scope-storage and settings methods do nothing or return empty or null.
 */
package com.zallador.pg.oauth2.thirdparty;

import com.zallador.apigateway.api.model.alias.AuthServerAlias.TokenGeneratorConfig;
import com.zallador.apigateway.api.model.oauth2.AuthInfo;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoint;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints.Type;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig.GrantType;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig.ResponseType;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider.LoggingFacility;
import com.zallador.pg.oauth2.ConfigStoreFactory;
import com.zallador.pg.oauth2.IOAuth2ConfigStore;
import com.zallador.pg.oauth2.exceptions.ConfigStoreException;
import com.zallador.pg.oauth2.thirdparty.OAuth2ClientMetadata.BuilderFactory;
import com.zallador.pg.oauth2.thirdparty.OAuth2ClientMetadata.MetadataBuilder;
import com.zallador.pg.oauth2.thirdparty.OAuth2ClientMetadata.TokenEndpointAuthMethod;
import com.zallador.pg.oauth2.thirdparty.ThirdPartyCall.ByteArrayOutputWriter;
import com.zallador.pg.oauth2.thirdparty.ThirdPartyCall.HttpDelete;
import com.zallador.pg.oauth2.thirdparty.ThirdPartyCall.HttpGet;
import com.zallador.pg.oauth2.thirdparty.ThirdPartyCall.HttpPost;
import com.zallador.pg.oauth2.thirdparty.ThirdPartyCall.HttpPut;
import com.zallador.pg.oauth2.thirdparty.request.RequestBuilder;
import com.zallador.pg.oauth2.thirdparty.request.RequestBuilderFactory;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.toList;

/**
 * Every field except the request builder comes from the provider passed to the constructor, and no
 * method here reassigns any of them, so one instance always talks to one provider.
 */
public class ThirdPartyConfigStore implements IOAuth2ConfigStore {

    private final static PGLoggingResources LOG_RES = new PGLoggingResources(ThirdPartyConfigStore.class,
            LoggingFacility.APPLICATION_MANAGEMENT);

    private final static PGLogger logger = LOG_RES.logger();

    private OAuthProvider provider;
    private final OAuth2Endpoints endPoints;

    /**
     * Works as a prototype: each operation calls newInstance() on it instead of setting fields on
     * it directly, and the same object is handed to ClientRegMapper to parse responses.
     */
    private OAuth2ClientMetadata.MetadataBuilder metadataBuilder;
    private AuthInfo authInfo;

    /**
     * Chosen per provider by the factory; it renders the request body for each endpoint type and
     * decides whether registerClient sends a caller-chosen client id and secret.
     */
    private RequestBuilder requestBuilder;

    public ThirdPartyConfigStore(final OAuthProvider provider) {

        this.metadataBuilder = provider.getMetadataBuilder();
        this.endPoints = provider.getEndPoints();
        this.authInfo = provider.getAuthInfo();
        this.provider = provider;

        this.requestBuilder = RequestBuilderFactory.getRequestBuilderFor(provider);
    }

    @Override
    public ClientRegistration getClientRegUsingClientName(String name, String version) {
        // Returns null for any name and version, so lookups by client name get no result from this
        // store.
        return null;
    }

    @Override
    public void storeClientRegistration(final String clientId, final ClientRegistration reg,
                                        final DynamicClientRegistrationConfig config)
            throws ConfigStoreException {

        // Unlike registerClient, an update always carries the existing client id and secret.
        final MetadataBuilder builder = this.metadataBuilder.newInstance();

        builder.withClientId(reg.getClientId())
                .withClientName(reg.getName())
                .withRedirectUris(reg.getRedirectURIs())
                .withGrantTypes(getSupportedGrantTypes(reg))
                .withScope(reg.getScopes())
                .withResponseTypes(getSupportedResponseTypes(reg))
                .withClientSecret(reg.getClientSecret());

        // With a null config, application type and token endpoint auth method are left unset on
        // the builder.
        if (config != null) {
            builder.withApplicationType(config.getApplicationType());
            // Only a PUBLIC client whose application type is exactly "native" gets auth method
            // none; PUBLIC with "web" or CONFIDENTIAL with "native" both get client_secret_basic.
            if (config.getClientType() == DynamicClientRegistrationConfig.ClientType.PUBLIC && config
                    .getApplicationType().equals("native")) {
                builder.withTokenEndpointAuthMethod(TokenEndpointAuthMethod.none);
            } else {
                builder.withTokenEndpointAuthMethod(TokenEndpointAuthMethod.client_secret_basic);
            }

        }

        // This lookup only checks that the endpoint exists and supplies its headers; the
        // per-client URL comes from the second getEndpoint call, which takes the client id.
        OAuth2Endpoint endPoint = endPoints.getEndpoint(Type.CLIENT_UPDATE);

        // A missing update endpoint is not an error: the change is never sent, and the caller sees
        // a normal return.
        if (endPoint == null) {
            logger.debugString("No client update endpoint set");
            return;
        }
        try {

            final HttpPut<Void> putCall =
                    new HttpPut<>(endPoints.getEndpoint(Type.CLIENT_UPDATE, clientId), authInfo,
                            endPoint.getHeaders());

            // callOneWay ignores any response body, and the body is passed as a supplier that the
            // call evaluates itself.
            wrapHttpsIfRequired(endPoint, putCall)
                    .callOneWay(() -> requestBuilder.build(builder, Type.CLIENT_UPDATE));

        } catch (ThirdPartyCall.ErrorResponseException e) {
            logger.debugString(e.toString());
            throw new ConfigStoreException(e);
        }
    }

    @Override
    public ClientRegistration getClientRegistration(final String clientId) throws ConfigStoreException {

        // A read needs only the client id; the other metadata fields stay unset.
        final MetadataBuilder builder = this.metadataBuilder.newInstance().withClientId(clientId);

        OAuth2Endpoint endPoint = endPoints.getEndpoint(Type.CLIENT_READ);

        if (endPoint == null) {
            logger.debugString("No client read URL set");
            return null;
        }

        final HttpGet<ClientRegistration> httpGet =
                new HttpGet<>(endPoints.getEndpoint(Type.CLIENT_READ, clientId), authInfo, endPoint.getHeaders());
        final ThirdPartyCall<ClientRegistration> tpCall = wrapHttpsIfRequired(endPoint, httpGet);

        try {
            // Returns null when the provider answers with an empty body, because ClientRegMapper
            // maps empty input to null.
            return tpCall.call(new ClientRegMapper(metadataBuilder),
                    () -> requestBuilder.build(builder, Type.CLIENT_REGISTRATION));
        } catch (ThirdPartyCall.ErrorResponseException e) {
            logger.debugString(e.toString());
            throw new ConfigStoreException(e);
        }

    }

    @Override
    public ClientRegistration registerClient(final ClientRegistration reg,
                                             final DynamicClientRegistrationConfig config)
            throws ConfigStoreException {
        // Client id and secret are left out here so the provider can assign them, unless the
        // request builder asks for them below.
        final MetadataBuilder builder = this.metadataBuilder.newInstance();

        builder.withClientName(reg.getName())
                .withRedirectUris(reg.getRedirectURIs())
                .withGrantTypes(getSupportedGrantTypes(reg))
                .withScope(reg.getScopes())
                .withResponseTypes(getSupportedResponseTypes(reg));


        if (config != null) {
            builder.withApplicationType(config.getApplicationType());
            if (config.getClientType() == DynamicClientRegistrationConfig.ClientType.PUBLIC && config
                    .getApplicationType().equals("native")) {
                builder.withTokenEndpointAuthMethod(TokenEndpointAuthMethod.none);
            } else {
                builder.withTokenEndpointAuthMethod(TokenEndpointAuthMethod.client_secret_basic);
            }

        }

        // Some providers accept or require the gateway's own client id and secret at creation; the
        // request builder decides this per provider.
        if (requestBuilder.specifyClientIdAndSecret()) {
            builder.withClientId(reg.getClientId())
                    .withClientSecret(reg.getClientSecret());

        }

        OAuth2Endpoint endPoint = endPoints.getEndpoint(Type.CLIENT_REGISTRATION);

        if (endPoint == null) {
            logger.debugString("Client registration URL not set");
            return null;
        }

        final ThirdPartyCall<ClientRegistration> tpCall;

        try {

            // POSTs to the endpoint's base URL, since the client has no id-specific URL before it
            // is created.
            final HttpPost<ClientRegistration> post = new HttpPost<>(endPoint.getEndpoint(), authInfo,
                    endPoint.getHeaders());
            tpCall = wrapHttpsIfRequired(endPoint, post);
            final ClientRegistration createdClient = tpCall.call(new ClientRegMapper(metadataBuilder),
                    () -> requestBuilder.build(builder, Type.CLIENT_REGISTRATION));

            // An empty response body yields null from the mapper, and the original registration is
            // then returned unchanged as the result.
            if (createdClient != null) {
                return createdClient;
            }
            return reg;
        } catch (ThirdPartyCall.ErrorResponseException e) {
            logger.debugString(e.toString());
            throw new ConfigStoreException(e);
        }
    }

    @Override
    public void removeClientRegistration(final String clientId) throws ConfigStoreException {

        // Deletion sends only the client id in the request body; the same id also goes into the
        // URL.
        final MetadataBuilder builder = this.metadataBuilder.newInstance();
        builder.withClientId(clientId);

        final ThirdPartyCall<Void> tpCall;

        OAuth2Endpoint endPoint = endPoints.getEndpoint(Type.CLIENT_DELETE);

        // With no delete endpoint, the client stays registered at the provider, and the method
        // still returns normally.
        if (endPoint == null) {
            logger.debugString("No Client delete endpoint was specified");
            return;
        }

        try {
            final HttpDelete<Void> delete =
                    new HttpDelete<>(endPoints.getEndpoint(Type.CLIENT_DELETE, clientId), authInfo,
                            endPoint.getHeaders());
            tpCall = wrapHttpsIfRequired(endPoint, delete);
            tpCall.callOneWay(() -> requestBuilder.build(builder, Type.CLIENT_DELETE));
        } catch (ThirdPartyCall.ErrorResponseException e) {
            logger.debugString(e.toString());
            throw new ConfigStoreException(e);
        }
    }

    @Override
    public List<Token> listTokens(final String clientId) {
        // Tokens issued by the provider are not listed; every client id gets an empty list.
        return emptyList();
    }

    @Override
    public void removeToken(String tokenId) {

    }

    @Override
    public void getAccessToken(IData pipeline) {

    }

    @Override
    public Scope getScopeMapping(String scopeName) {
        // Scope mappings are read from the local config store, while storing and removing them
        // through this store below have no effect.
        return ConfigStoreFactory.getLocalConfigStore().getScopeMapping(scopeName);
    }

    @Override
    public void removeScopeMapping(String scopeName) throws ConfigStoreException {

    }

    @Override
    public void storeScopeMapping(String scope, Scope mappedScope) throws ConfigStoreException {

    }

    @Override
    public void setOAuthSettings(TokenGeneratorConfig settings) throws Exception {

    }

    @Override
    public TokenGeneratorConfig getOAuthSettings() {
        // Always null, and setOAuthSettings ignores its argument, so settings round-trip to
        // nothing here.
        return null;
    }

    /**
     * Passes this store's endpoint collection so ThirdPartyCall can decide whether the call needs
     * HTTPS handling; the result is the call to use from then on.
     */
    private <T> ThirdPartyCall<T> wrapHttpsIfRequired(final OAuth2Endpoint endPoint,
                                                      final ThirdPartyCall<T> tpCall) {
        return ThirdPartyCall.wrapHttpsIfRequired(endPoint, tpCall, endPoints);
    }

    /**
     * The set removes duplicates: implicit plus client credentials adds token only once, so auth
     * code plus implicit gives code, token and id_token. HashSet order is unspecified, so array
     * order can differ between runs, and a registration with no allowed grants yields a
     * zero-length array.
     */
    public String[] getSupportedResponseTypes(final ClientRegistration clientRegistration) {
        final Set<ResponseType> responseTypes = new HashSet<>();

        if (clientRegistration.getAllowedGrants().isAuthCodeAllowed()) {
            responseTypes.add(ResponseType.code);
        }

        if (clientRegistration.getAllowedGrants().isImplicitAllowed()) {
            responseTypes.add(ResponseType.token);
            responseTypes.add(ResponseType.id_token);
        }

        if (clientRegistration.getAllowedGrants().isClientCredentialsAllowed() ||
                clientRegistration.getAllowedGrants().isOwnerCredentialsAllowed()) {
            responseTypes.add(ResponseType.token);
        }

        // Enum constant names become the strings placed in the metadata, for example "id_token".
        return responseTypes.stream()
                .map(Enum::name)
                .collect(toList())
                .toArray(new String[0]);
    }

    /**
     * Each allowed grant maps to one grant-type name, with owner credentials becoming password.
     * refresh_token is added only when the refresh limit is above zero, so auth code with limit 0
     * gives ["authorization_code"], and limit 5 adds refresh_token.
     */
    private String[] getSupportedGrantTypes(final ClientRegistration clientRegistration) {
        final Set<GrantType> grantTypes = new HashSet<>();

        if (clientRegistration.getTokenRefreshLimit() > 0) {
            grantTypes.add(GrantType.refresh_token);
        }

        if (clientRegistration.getAllowedGrants().isAuthCodeAllowed()) {
            grantTypes.add(GrantType.authorization_code);
        }

        if (clientRegistration.getAllowedGrants().isClientCredentialsAllowed()) {
            grantTypes.add(GrantType.client_credentials);
        }

        if (clientRegistration.getAllowedGrants().isImplicitAllowed()) {
            grantTypes.add(GrantType.implicit);
        }

        if (clientRegistration.getAllowedGrants().isOwnerCredentialsAllowed()) {
            grantTypes.add(GrantType.password);
        }

        return grantTypes.stream()
                .map(Enum::name)
                .collect(toList())
                .toArray(new String[0]);
    }


    /**
     * Turns a provider response body into a ClientRegistration by way of two metadata builders; it
     * keeps the prototype builder it is given and no per-call state.
     */
    private static class ClientRegMapper implements ByteArrayOutputWriter<ClientRegistration> {

        private MetadataBuilder metadataBuilder;

        public ClientRegMapper(final MetadataBuilder metadataBuilder) {
            this.metadataBuilder = metadataBuilder;
        }

        @Override
        public ClientRegistration write(final byte[] iDataAsBytes) {

            // Null or empty input returns null, which registerClient reads as "keep the submitted
            // registration".
            if (iDataAsBytes == null || iDataAsBytes.length == 0) {
                return null;
            }
            // The response is parsed with the provider's builder and then rebuilt through the
            // builder obtained for "IS" with type CLIENT_READ, so the resulting map has the field
            // layout ClientRegistration reads.
            final MetadataBuilder clientRegistrationMetadataBuilder = BuilderFactory.getBuilder("IS");

            final OAuth2ClientMetadata metadata =
                    clientRegistrationMetadataBuilder.buildFromBuilder(
                            metadataBuilder.fromIdata(iDataAsBytes),
                            OAuth2Endpoints.Type.CLIENT_READ
                    );

            IDataMap dataMap = new IDataMap(metadata.asMap());

            // A space-separated scope string becomes an array, so "read write" turns into ["read",
            // "write"]; values that are already arrays are left as they are.
            if (dataMap.get("scopes") instanceof String) {
                dataMap.put("scopes", ((String) dataMap.get("scopes")).split(" "));
            }

            // The singular key gets the same treatment, since the rebuilt map may carry either
            // key.
            if (dataMap.get("scope") instanceof String) {
                dataMap.put("scope", ((String) dataMap.get("scope")).split(" "));
            }

            return new ClientRegistration(dataMap);
        }
    }
}
