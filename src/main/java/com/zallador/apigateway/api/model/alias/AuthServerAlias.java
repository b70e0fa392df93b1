/*
 * Models an API gateway alias that describes an OAuth2 authorization server. It bundles optional
 * settings for local and remote token introspection, dynamic client registration, token
 * generation, SSL, remote server access, scopes and grant types, each held in an immutable nested
 * class with its own builder. The outer class is mutable: Jackson fills it through the no-arg
 * constructor and setters, while code can build or copy one through the outer Builder. Secrets sit
 * in the remote introspection client secret and the registration AuthInfo. saveSecrets first binds
 * each of them to a per-alias handle through setMaskable and then writes it, and cleanSecrets
 * removes the same handles.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewaySecret;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.api.model.oauth2.AuthInfo;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoint;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthServerAlias extends Alias implements MaskableEntity {

    /**
     * Fixed serial version for Java serialization; changing it makes instances serialized with the
     * old value fail to deserialize.
     */
    private static final long serialVersionUID = -2136273369250422749L;

    /**
     * Kind of authorization server. EXTERNAL is the only value for which getSupportedGrantTypes
     * returns the stored list; every other value, and null, gets the shared default list.
     */
    public enum AuthServerType {
        LOCAL_IS, REMOTE_IS, EXTERNAL
    }

    /**
     * Fluent builder that gathers values and passes them to the full constructor in build. Any
     * field left unset reaches the alias as null, including scopes and supportedGrantTypes, so the
     * empty-collection field defaults are replaced by null.
     */
    public static class Builder {
        private LocalIntrospectionConfig localIntrospectionConfig;
        private RemoteIntrospectionConfig remoteIntrospectionConfig;
        private DynamicClientRegistrationEndpoint dynamicClientRegistrationEndpoint;
        private TokenGeneratorConfig tokenGeneratorConfig;
        private SSLConfig sslConfig;
        private ThirdPartyOAuth2Alias.Metadata metadata;
        private List<String> authServerScopes;
        private Set<Scope> scopes;
        private List<String> supportedGrantTypes;
        private String providerName;
        private AuthServerType authServerType;
        private RemoteISConfig remoteISConfig;
        private String id;
        private String name;
        private String description;
        private String stage;
        private String owner;

        public Builder() {
        }

        public Builder withLocalIntrospectionConfig(LocalIntrospectionConfig localIntrospectionConfig) {
            this.localIntrospectionConfig = localIntrospectionConfig;
            return this;
        }

        public Builder withRemoteIntrospectionConfig(RemoteIntrospectionConfig remoteIntrospectionConfig) {
            this.remoteIntrospectionConfig = remoteIntrospectionConfig;
            return this;
        }

        public Builder withDynamicClientRegistrationEndpoint(DynamicClientRegistrationEndpoint dynamicClientRegistrationEndpoint) {
            this.dynamicClientRegistrationEndpoint = dynamicClientRegistrationEndpoint;
            return this;
        }

        public Builder withTokenGeneratorConfig(TokenGeneratorConfig tokenGeneratorConfig) {
            this.tokenGeneratorConfig = tokenGeneratorConfig;
            return this;
        }

        public Builder withSSLConfig(SSLConfig sslConfig) {
            this.sslConfig = sslConfig;
            return this;
        }

        public Builder withMetadata(ThirdPartyOAuth2Alias.Metadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder withAuthServerScopes(List<String> authServerScopes) {
            this.authServerScopes = authServerScopes;
            return this;
        }

        public Builder withScopes(Set<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder withSupportedGrantTypes(List<String> supportedGrantTypes) {
            this.supportedGrantTypes = supportedGrantTypes;
            return this;
        }

        public Builder withProviderName(String providerName) {
            this.providerName = providerName;
            return this;
        }

        public Builder withAuthServerType(AuthServerType authServerType) {
            this.authServerType = authServerType;
            return this;
        }

        public Builder withRemoteISConfig(RemoteISConfig remoteISConfig) {
            this.remoteISConfig = remoteISConfig;
            return this;
        }

        public Builder withOwner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder withStage(String stage) {
            this.stage = stage;
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        /**
         * Copy constructor that rebuilds each non-null nested config through that config's own
         * copy builder, so the copy holds new nested objects rather than the source's instances.
         * Those copy builders copy references, so a GatewaySecret or AuthInfo inside a nested
         * config is still shared with the source.
         */
        public Builder(AuthServerAlias that) {
            this.id = that.getId();
            this.name = that.getName();
            this.description = that.getDescription();
            this.stage = that.getStage();
            this.owner = that.getOwner();
            this.providerName = that.getProviderName();
            this.authServerType = that.authServerType;
            // The field is read directly here, while most other values come through getters; both
            // give the same value because the getters just return the field.
            if (that.remoteISConfig != null) {
                this.remoteISConfig = new RemoteISConfig.Builder(that.remoteISConfig).build();
            }
            if (that.getLocalIntrospectionConfig() != null) {
                this.localIntrospectionConfig = new LocalIntrospectionConfig.Builder(that.getLocalIntrospectionConfig()).build();
            }
            if (that.getRemoteIntrospectionConfig() != null) {
                this.remoteIntrospectionConfig = new RemoteIntrospectionConfig.Builder(that.getRemoteIntrospectionConfig()).build();
            }
            if (that.getDcrEndpoint() != null) {
                this.dynamicClientRegistrationEndpoint = new DynamicClientRegistrationEndpoint.Builder(that.getDcrEndpoint()).build();
            }
            if (that.getTokenGeneratorConfig() != null) {
                this.tokenGeneratorConfig = new TokenGeneratorConfig.Builder(that.getTokenGeneratorConfig()).build();
            }
            if (that.getSslConfig() != null) {
                this.sslConfig = new SSLConfig.Builder(that.getSslConfig()).build();
            }
            if (that.getMetadata() != null) {
                this.metadata = new ThirdPartyOAuth2Alias.Metadata.Builder(that.getMetadata()).build();
            }
            // A new ArrayList is made so that later changes to the source list do not show through
            // in the copy.
            if (that.getAuthServerScopes() != null) {
                this.authServerScopes = new ArrayList<>(that.authServerScopes);
            }
            // Each Scope is rebuilt into a new HashSet. Scope.Builder(Scope) reads the fields of
            // its argument without a null check, so every element of the source set must be
            // non-null.
            if (that.getScopes() != null) {
                this.scopes = new HashSet<>();
                for (Scope scope : that.getScopes()) {
                    this.scopes.add(new Scope.Builder(scope).build());
                }
            }
            // The null check reads the raw field, but the copied value comes from
            // getSupportedGrantTypes. For a source whose type is not EXTERNAL, the copy therefore
            // receives a copy of the default grant type names and not the stored list. For
            // example, a LOCAL_IS source holding ["x"] yields a copy of the default names.
            if (that.supportedGrantTypes != null) {
                this.supportedGrantTypes = new ArrayList<>(that.getSupportedGrantTypes());
            }
        }

        /**
         * The argument order must match the long constructor exactly. Several adjacent parameters
         * are Strings, so swapping two of them here would still compile.
         */
        public AuthServerAlias build() {
            return new AuthServerAlias(id, name, description, stage, owner, authServerType, providerName, remoteISConfig,
                    localIntrospectionConfig, remoteIntrospectionConfig, dynamicClientRegistrationEndpoint, tokenGeneratorConfig, sslConfig, metadata, authServerScopes, scopes, supportedGrantTypes);
        }

    }

    /**
     * Base Alias fields go through the inherited setters. The nested configs and collections are
     * stored as given, without copying. Because dcrEndpoint is assigned directly and not through
     * setDcrEndpoint, this constructor does not link AuthInfo back to this alias.
     */
    public AuthServerAlias(String id, String name, String description, String stage, String owner,
                           AuthServerType authServerType, String providerName, RemoteISConfig remoteISConfig, LocalIntrospectionConfig localIntrospectionConfig, RemoteIntrospectionConfig remoteIntrospectionConfig, DynamicClientRegistrationEndpoint dynamicClientRegistrationEndpoint, TokenGeneratorConfig tokenGeneratorConfig, SSLConfig sslConfig, ThirdPartyOAuth2Alias.Metadata metadata, List<String> authServerScopes, Set<Scope> scopes, List<String> supportedGrantTypes) {
        this.setId(id);
        this.setName(name);
        this.setDescription(description);

        this.setStage(stage);
        this.setOwner(owner);

        this.authServerType = authServerType;
        this.providerName = providerName;
        this.remoteISConfig = remoteISConfig;
        this.localIntrospectionConfig = localIntrospectionConfig;
        this.remoteIntrospectionConfig = remoteIntrospectionConfig;
        this.dcrEndpoint = dynamicClientRegistrationEndpoint;
        this.tokenGeneratorConfig = tokenGeneratorConfig;
        this.sslConfig = sslConfig;
        this.metadata = metadata;
        // Lists and sets are kept by reference, so a caller that mutates the passed collection
        // afterward also changes this alias.
        this.authServerScopes = authServerScopes;
        this.scopes = scopes;
        this.supportedGrantTypes = supportedGrantTypes;
    }

    /**
     * Adds both secret handles this alias can use, the introspection handle and then the alias
     * handle. Both are added even when the matching config is null, so the list may name a handle
     * that has no stored secret.
     */
    @Override
    public void computeHandles(final List<String> passmanHandles) {
        passmanHandles.add(getAuthServerPassmanHandle());
        passmanHandles.add(getPassmanHandle());
    }

    /**
     * Names of every DynamicClientRegistrationConfig.GrantType constant, in declaration order. One
     * list object is shared by all instances and returned as-is by getSupportedGrantTypes for
     * non-EXTERNAL types, so callers must not modify the returned list.
     */
    private static List<String> defaultGrantTypes = Arrays.stream(DynamicClientRegistrationConfig.GrantType.values())
            .map(Enum::name).collect(Collectors.toList());

    @ApiModelProperty(name = "localIntrospectionConfig", value = "Configuration to do the local introspection")
    private LocalIntrospectionConfig localIntrospectionConfig;

    @ApiModelProperty(name = "remoteIntrospectionConfig", value = "Configuration to do the remote introspection.")
    private RemoteIntrospectionConfig remoteIntrospectionConfig;

    /**
     * Serialized as "dcrEndpoint" through getDcrEndpoint and setDcrEndpoint, while the outer
     * Builder names the same value dynamicClientRegistrationEndpoint.
     */
    @ApiModelProperty(name = "dcrEndpoint", value = "configuration for the dynamic client registration")
    private DynamicClientRegistrationEndpoint dcrEndpoint;

    @ApiModelProperty(name = "tokenGeneratorConfig", value = "Configuration that is required to generate the token by the API Gateway")
    private TokenGeneratorConfig tokenGeneratorConfig;

    @ApiModelProperty(name = "sslConfig", value = "SSL Configuration used for two ssl for the authorization server communications")
    private SSLConfig sslConfig;

    @ApiModelProperty(name = "metadata", value = "Metadata information used by the API Portal")
    private ThirdPartyOAuth2Alias.Metadata metadata;

    /**
     * Kept for older payloads and hidden from the generated API model; scopeExists reads only the
     * scopes set and never this list.
     */
    @Deprecated
    @ApiModelProperty(name = "authServerScopes", value = "List of scopes available in the authorization server", hidden = true)
    private List<String> authServerScopes;

    /**
     * Starts as an empty set when Jackson uses the no-arg constructor. The full constructor
     * overwrites it with whatever it receives, including null.
     */
    @ApiModelProperty(name = "scopes", value = "List of scopes available in the authorization server")
    private Set<Scope> scopes = new HashSet<>();

    /**
     * Stored value is only reported by the getter when authServerType is EXTERNAL; otherwise the
     * setter still stores it, but the getter returns the default list.
     */
    @ApiModelProperty(name = "supportedGrantTypes", value = "List of grant types supported by the authorization server")
    private List<String> supportedGrantTypes = new ArrayList<>();

    @ApiModelProperty(name = "providerName", value = "Name of the provider which was created using ClientMetadataMapping alias, " +
            "used in the Dynamic client registration")
    private String providerName;

    @ApiModelProperty(name = "authServerType", value = "Type of the authorization server")
    private AuthServerType authServerType;

    @ApiModelProperty(name = "remoteISConfig", value = "Configuration for the remote IS authorization server")
    private RemoteISConfig remoteISConfig;

    /**
     * Used by Jackson, which then fills the fields through the setters.
     */
    public AuthServerAlias() {
    }

    /**
     * Fixed type tag; its string form also becomes the prefix of the alias secret handle in
     * getPassmanHandle.
     */
    @Override
    public AliasType getType() {
        return AliasType.authServerAlias;
    }

    public ThirdPartyOAuth2Alias.Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(ThirdPartyOAuth2Alias.Metadata metadata) {
        this.metadata = metadata;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public Set<Scope> getScopes() {
        return scopes;
    }

    /**
     * Case-sensitive linear search of the scopes set by name only; the description is ignored. A
     * null name returns false before the loop runs. Example: with scopes named "read" and "write",
     * "read" gives true and "Read" gives false. The loop calls getName().equals on each scope, so
     * it needs a non-null scopes set and non-null scope names.
     */
    @JsonIgnore
    public boolean scopeExists(String requiredScopeName) {
        if (requiredScopeName == null) {
            return false;
        }
        for (Scope authServerScope : getScopes()) {
            if (authServerScope.getName().equals(requiredScopeName)) {
                return true;
            }
        }
        return false;
    }

    public void setScopes(Set<Scope> scopes) {
        this.scopes = scopes;
    }

    public RemoteISConfig getRemoteISConfig() {
        return remoteISConfig;
    }

    public void setRemoteISConfig(RemoteISConfig remoteISConfig) {
        this.remoteISConfig = remoteISConfig;
    }

    @Deprecated
    public List<String> getAuthServerScopes() {
        return authServerScopes;
    }

    @Deprecated
    public void setAuthServerScopes(List<String> authServerScopes) {
        this.authServerScopes = authServerScopes;
    }

    public LocalIntrospectionConfig getLocalIntrospectionConfig() {
        return localIntrospectionConfig;
    }

    public void setLocalIntrospectionConfig(LocalIntrospectionConfig localIntrospectionConfig) {
        this.localIntrospectionConfig = localIntrospectionConfig;
    }

    public RemoteIntrospectionConfig getRemoteIntrospectionConfig() {
        return remoteIntrospectionConfig;
    }

    public void setRemoteIntrospectionConfig(RemoteIntrospectionConfig remoteIntrospectionConfig) {
        this.remoteIntrospectionConfig = remoteIntrospectionConfig;
    }

    public DynamicClientRegistrationEndpoint getDcrEndpoint() {
        return dcrEndpoint;
    }

    /**
     * Besides storing the endpoint, it links the endpoint's AuthInfo back to this alias. Jackson
     * goes through this setter, so deserialized aliases get the link. The constructor, and
     * therefore the outer Builder, assign the field directly, so instances built that way only get
     * the link if this setter is called later.
     */
    public void setDcrEndpoint(DynamicClientRegistrationEndpoint dcrEndpoint) {
        this.dcrEndpoint = dcrEndpoint;
        if (this.dcrEndpoint != null && this.dcrEndpoint.authInfo != null) {
            this.dcrEndpoint.authInfo.setAuthServerAlias(this);
        }
    }

    public TokenGeneratorConfig getTokenGeneratorConfig() {
        return tokenGeneratorConfig;
    }

    public void setTokenGeneratorConfig(TokenGeneratorConfig tokenGeneratorConfig) {
        this.tokenGeneratorConfig = tokenGeneratorConfig;
    }

    public SSLConfig getSslConfig() {
        return sslConfig;
    }

    public void setSslConfig(SSLConfig sslConfig) {
        this.sslConfig = sslConfig;
    }

    /**
     * EXTERNAL servers report their own stored list, which may be null. Every other type,
     * including a null type, reports the shared default list, whatever was stored. Because Jackson
     * serializes through this getter, JSON output for non-EXTERNAL aliases always shows the
     * default names.
     */
    public List<String> getSupportedGrantTypes() {
        if (authServerType == AuthServerType.EXTERNAL) {
            return supportedGrantTypes;
        }
        return defaultGrantTypes;
    }

    public void setSupportedGrantTypes(List<String> supportedGrantTypes) {
        this.supportedGrantTypes = supportedGrantTypes;
    }

    public AuthServerType getAuthServerType() {
        return authServerType;
    }

    public void setAuthServerType(AuthServerType authServerType) {
        this.authServerType = authServerType;
    }

    @Override
    public void serializeProperties(AliasSerializer serializer) throws Exception {
    }

    @Override
    public void deserializeProperties(AliasDeserializer deserializer) throws Exception {
    }


    @Override
    public void updateInternals() {

    }

    /**
     * The argument is not read. Instead, each secret-holding child gets a Maskable lambda that
     * yields a MaskHandle under a handle derived from this alias. The DCR AuthInfo uses the alias
     * handle, and the introspection client secret uses the introspection handle. This must run
     * before writeSecret so that the children know under which handle to store.
     */
    @Override
    public void setMaskable(Maskable unused) {
        if (dcrEndpoint != null) {
            dcrEndpoint.setMaskable(() -> new Maskable.MaskHandle(getPassmanHandle(), true));
        }
        if (remoteIntrospectionConfig != null) {
            remoteIntrospectionConfig.setMaskable(() -> new Maskable.MaskHandle(getAuthServerPassmanHandle(), true));
        }
    }

    /**
     * Passes the writer to each child that can hold a secret; children that are null are skipped.
     */
    @Override
    public void writeSecret(SecretsStore.Writer writer) {
        if (dcrEndpoint != null) {
            dcrEndpoint.writeSecret(writer);
        }
        if (remoteIntrospectionConfig != null) {
            remoteIntrospectionConfig.writeSecret(writer);
        }
    }

    /**
     * A null writer makes this a no-op.
     */
    @Override
    public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {
        if (secretsStoreWriter == null) {
            return;
        }
        // Binding the handles first is required because writeSecret relies on each child already
        // knowing its MaskHandle.
        setMaskable(null);
        writeSecret(secretsStoreWriter);
    }

    /**
     * With a non-null reader, this only rebinds the mask handles on the children through
     * setMaskable; no value is read from the reader in this method.
     */
    @Override
    public void retrieveSecrets(SecretsStore.Reader secretsStoreReader) {
        if (secretsStoreReader == null) {
            return;
        }
        setMaskable(null);
    }

    /**
     * The alias handle is always removed. The introspection handle is removed only when a remote
     * introspection config is present, which matches the handle that setMaskable would have
     * assigned to it.
     */
    @Override
    public void cleanSecrets(SecretsStore.Cleaner secretsStoreCleaner) {
        if (secretsStoreCleaner == null) {
            return;
        }
        secretsStoreCleaner.removeSecret(getPassmanHandle());
        if (remoteIntrospectionConfig != null) {
            secretsStoreCleaner.removeSecret(getAuthServerPassmanHandle());
        }
    }

    /**
     * Handle for the DCR AuthInfo secret: the string form of getType(), an underscore and the
     * alias id. A null id gives a handle ending in "_null".
     */
    @JsonIgnore
    private String getPassmanHandle() {
        return getType() + "_" + getId();
    }

    /**
     * Handle for the introspection client secret, for example "oauth2_introspectionEndpoint_a1"
     * for id "a1". It is independent of the alias type, so two aliases with the same id would
     * share it.
     */
    @JsonIgnore
    private String getAuthServerPassmanHandle() {
        return "oauth2_introspectionEndpoint_" + getId();
    }

    /**
     * Label used in error text; a null name yields "Authentication Server: null" through string
     * concatenation.
     */
    @JsonIgnore
    public String getAuthServerForErrorMsg() {
        return  "Authentication Server: " + getName();

    }


    /**
     * Immutable settings for validating tokens locally: the issuer to match, a JWKS URI, and a
     * truststore and certificate alias for the signing key. Jackson builds it through the nested
     * Builder.
     */
    @JsonDeserialize(builder = LocalIntrospectionConfig.Builder.class)
    public static class LocalIntrospectionConfig implements Serializable {

        @ApiModelProperty(name = "issuer", value = "Third party issuer name")
        private final String issuer;

        @ApiModelProperty(name = "trustStoreAlias", value = "The truststore to be used by API Gateway when validating the token " +
                "issued by the authorization server. Truststore is a repository that holds all the trusted public certificates")
        private final String trustStoreAlias;

        @ApiModelProperty(name = "certificateAlias", value = "Select the certificate from the truststore that is used to validate " +
                "the token.")
        private final String certificateAlias;

        @ApiModelProperty(name = "jwksuri", value = "JSON Web Key URI")
        private final String jwksuri;

        @ApiModelProperty(name = "description", value = "Third party issuer description")
        private final String description;

        public LocalIntrospectionConfig(String issuer, String description, String jwksuri, String trustStoreAlias, String certificateAlias) {
            this.issuer = issuer;
            this.description = description;
            this.jwksuri = jwksuri;
            this.trustStoreAlias = trustStoreAlias;
            this.certificateAlias = certificateAlias;
        }

        public String getIssuer() {
            return issuer;
        }

        public String getTrustStoreAlias() {
            return trustStoreAlias;
        }

        public String getCertificateAlias() {
            return certificateAlias;
        }

        public String getJwksuri() {
            return jwksuri;
        }

        public String getDescription() {
            return description;
        }

        @JsonPOJOBuilder
        public static class Builder {
            private String issuer;
            private String trustStoreAlias;
            private String certificateAlias;
            private String jwksuri;
            private String description;

            public Builder() {
            }

            /**
             * A null source leaves every field null, so new Builder(null).build() gives an
             * all-null config instead of failing.
             */
            public Builder(LocalIntrospectionConfig that) {
                if (that == null) {
                    return;
                }
                this.issuer = that.issuer;
                this.trustStoreAlias = that.trustStoreAlias;
                this.certificateAlias = that.certificateAlias;
                this.jwksuri = that.jwksuri;
                this.description = that.description;
            }

            public Builder withTrustStoreAlias(String trustStoreAlias) {
                this.trustStoreAlias = trustStoreAlias;
                return this;
            }

            public Builder withCertificateAlias(String certificateAlias) {
                this.certificateAlias = certificateAlias;
                return this;
            }

            public Builder withJwksuri(String jwksuri) {
                this.jwksuri = jwksuri;
                return this;
            }

            public Builder withDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder withIssuer(String issuer) {
                this.issuer = issuer;
                return this;
            }

            public LocalIntrospectionConfig build() {
                return new LocalIntrospectionConfig(issuer, description, jwksuri, trustStoreAlias, certificateAlias);
            }
        }
    }


    /**
     * Immutable settings for calling a remote introspection endpoint with client credentials. Its
     * only secret is clientSecret, which is bound to a handle and written through the
     * MaskableEntity methods.
     */
    @JsonDeserialize(builder = RemoteIntrospectionConfig.Builder.class)
    public static class RemoteIntrospectionConfig implements Serializable, MaskableEntity {

        @ApiModelProperty(name = "introspectionEndpoint", value = "Endpoint of the authorization server to do the introspection")
        private final String introspectionEndpoint;

        @ApiModelProperty(name = "clientId", value = "ClientId of a client in the authorization server")
        private final String clientId;

        /**
         * Held as a GatewaySecret so that the value can be masked and written to the secrets store
         * instead of being kept as plain text.
         */
        @ApiModelProperty(name = "clientSecret", value = "Client Secret of the corresponding clientId in the authorization server")
        private final GatewaySecret clientSecret;

        @ApiModelProperty(name = "user", value = "A user in the API Gateway under whom the introspection endpoint is invoked")
        private final String user;

        public RemoteIntrospectionConfig(String introspectionEndpoint, String clientId, GatewaySecret clientSecret, String user) {
            this.introspectionEndpoint = introspectionEndpoint;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.user = user;
        }

        public String getIntrospectionEndpoint() {
            return introspectionEndpoint;
        }

        public String getClientId() {
            return clientId;
        }

        public GatewaySecret getClientSecret() {
            return clientSecret;
        }

        public String getUser() {
            return user;
        }

        /**
         * Passes the Maskable on to the secret when one is set; with no secret this does nothing.
         */
        @Override
        public void setMaskable(Maskable maskable) {
            if (clientSecret != null) {
                clientSecret.setMaskable(maskable);
            }
        }

        @Override
        public void writeSecret(SecretsStore.Writer writer) {
            if (clientSecret != null) {
                clientSecret.writeSecret(writer);
            }
        }

        /**
         * clientSecret is left out, so this string never includes the secret value.
         */
        @Override
        public String toString() {
            return "introspectionEndpoint: " + introspectionEndpoint + ", clientId: " + clientId + ", user: " +
                user;
        }

        @JsonPOJOBuilder
        public static class Builder {
            private String introspectionEndpoint;
            private String clientId;
            private GatewaySecret clientSecret;
            private String user;

            public Builder() {
            }

            /**
             * Copies the GatewaySecret by reference, so a config built from this builder shares
             * the same secret object, and its mask binding, with the source.
             */
            public Builder(RemoteIntrospectionConfig config) {
                if (config == null) {
                    return;
                }
                this.introspectionEndpoint = config.introspectionEndpoint;
                this.clientId = config.clientId;
                this.clientSecret = config.clientSecret;
                this.user = config.user;
            }

            public Builder withIntrospectionEndpoint(String introspectionEndpoint) {
                this.introspectionEndpoint = introspectionEndpoint;
                return this;
            }

            public Builder withClientId(String clientId) {
                this.clientId = clientId;
                return this;
            }

            public Builder withClientSecret(GatewaySecret clientSecret) {
                this.clientSecret = clientSecret;
                return this;
            }

            public Builder withUser(String user) {
                this.user = user;
                return this;
            }

            public RemoteIntrospectionConfig build() {
                return new RemoteIntrospectionConfig(introspectionEndpoint, clientId, clientSecret, user);
            }
        }


    }


    /**
     * Data Class to hold the DCR endpoint and auth info
     */
    @JsonDeserialize(builder = DynamicClientRegistrationEndpoint.Builder.class)
    public static class DynamicClientRegistrationEndpoint implements Serializable, MaskableEntity {

        /**
         * Credentials and settings used to manage clients on the authorization server. This is the
         * object that setDcrEndpoint links back to the owning alias, and that receives the alias
         * handle in setMaskable.
         */
        @ApiModelProperty(name = "authInfo", value = "Authorization configuration to manage the clients in the authorization server")
        private final AuthInfo authInfo;

        @ApiModelProperty(name = "clientRegistrationEndpoint", value = "Client registration endpoint configuration")
        private final OAuth2Endpoint clientRegistrationEndpoint;

        public DynamicClientRegistrationEndpoint(AuthInfo authInfo, OAuth2Endpoint clientRegistrationEndpoint) {
            this.authInfo = authInfo;
            this.clientRegistrationEndpoint = clientRegistrationEndpoint;
        }

        public AuthInfo getAuthInfo() {
            return authInfo;
        }

        public OAuth2Endpoint getClientRegistrationEndpoint() {
            return clientRegistrationEndpoint;
        }

        /**
         * Forwards the Maskable to AuthInfo, which holds the secret; the registration endpoint
         * itself carries none.
         */
        @Override
        public void setMaskable(Maskable maskable) {
            if (authInfo != null) {
                authInfo.setMaskable(maskable);
            }
        }

        /**
         * Writes through AuthInfo only; nothing is written when authInfo is null.
         */
        @Override
        public void writeSecret(SecretsStore.Writer writer) {
            if (authInfo != null) {
                authInfo.writeSecret(writer);
            }
        }

        @JsonPOJOBuilder
        public static class Builder {
            private AuthInfo authInfo;
            private OAuth2Endpoint clientRegistrationEndpoint;


            /**
             * Copies both references as they are, so AuthInfo, including its back-link to an
             * alias, is shared with the source endpoint.
             */
            public Builder(DynamicClientRegistrationEndpoint endpoint) {
                if (endpoint == null) {
                    return;
                }
                this.authInfo = endpoint.authInfo;
                this.clientRegistrationEndpoint = endpoint.clientRegistrationEndpoint;
            }

            public Builder() {
            }

            public Builder withAuthInfo(AuthInfo authInfo) {
                this.authInfo = authInfo;
                return this;
            }

            public Builder withClientRegistrationEndpoint(OAuth2Endpoint clientRegistrationEndpoint) {
                this.clientRegistrationEndpoint = clientRegistrationEndpoint;
                return this;
            }

            public DynamicClientRegistrationEndpoint build() {
                return new DynamicClientRegistrationEndpoint(authInfo, clientRegistrationEndpoint);
            }
        }


    }


    /**
     * Data class to hold the SSL configuration.
     */
    @JsonDeserialize(builder = SSLConfig.Builder.class)
    public static class SSLConfig implements Serializable {

        /**
         * Name of a keystore alias; hasKeystore compares it to a KeyStore's name.
         */
        @ApiModelProperty(name = "keyStoreAlias", value = "Specify the keystore that needs to be used by API Gateway while sending " +
                "the request to the authorization server. A keystore is a repository of private key and its corresponding public certificate")
        private final String keyStoreAlias;

        @ApiModelProperty(name = "keyAlias", value = "The key alias is the private key that is used sign the request sent to the " +
                "authorization server")
        private final String keyAlias;

        @ApiModelProperty(name = "trustStoreAlias", value = "The truststore to be used by API Gateway when validating the incoming response " +
                "from the authorization server. Truststore is a repository that holds all the trusted public certificates")
        private final String trustStoreAlias;

        public SSLConfig(String keyStoreAlias, String keyAlias, String trustStoreAlias) {
            this.keyStoreAlias = keyStoreAlias;
            this.keyAlias = keyAlias;
            this.trustStoreAlias = trustStoreAlias;
        }

        public String getKeyStoreAlias() {
            return keyStoreAlias;
        }

        public String getKeyAlias() {
            return keyAlias;
        }

        public String getTrustStoreAlias() {
            return trustStoreAlias;
        }

        /**
         * True only when a keystore alias is set and exactly equals the given store's name, using
         * case-sensitive String.equals. The argument is dereferenced, so it must not be null.
         */
        @JsonIgnore
        public boolean hasKeystore(KeyStore keyStore) {
            return keyStoreAlias != null && keyStoreAlias.equals(keyStore.getKeyStoreName());
        }

        /**
         * Same rule as hasKeystore, applied to the truststore alias and the given TrustStore's
         * name.
         */
        @JsonIgnore
        public boolean hasTruststore(TrustStore trustStore) {
            return trustStoreAlias != null && trustStoreAlias.equals(trustStore.getKeyStoreName());
        }

        @JsonPOJOBuilder
        public static class Builder {
            private String keyAlias;
            private String keyStoreAlias;
            private String trustStoreAlias;

            /**
             * A null source leaves all three aliases null.
             */
            public Builder(SSLConfig that) {
                if (that == null) {
                    return;
                }
                this.keyAlias = that.keyAlias;
                this.keyStoreAlias = that.keyStoreAlias;
                this.trustStoreAlias = that.trustStoreAlias;
            }

            public Builder() {
            }

            public Builder withKeyAlias(String keyAlias) {
                this.keyAlias = keyAlias;
                return this;
            }

            public Builder withKeyStoreAlias(String keyStoreAlias) {
                this.keyStoreAlias = keyStoreAlias;
                return this;
            }

            public Builder withTrustStoreAlias(String trustStoreAlias) {
                this.trustStoreAlias = trustStoreAlias;
                return this;
            }

            public SSLConfig build() {
                return new SSLConfig(keyStoreAlias, keyAlias, trustStoreAlias);
            }
        }


    }


    /**
     * Data class to hold the token generator configuration.
     */
    @JsonDeserialize(builder = TokenGeneratorConfig.Builder.class)
    public static class TokenGeneratorConfig implements Serializable {

        @ApiModelProperty(name = "audience", value = "Default audience value that needs to be added in the generated JWT")
        private final String audience;

        /**
         * Kept as a long in minutes, while the two intervals below are ints in seconds. Values are
         * not checked, so zero or negative numbers pass through unchanged.
         */
        @ApiModelProperty(name = "expiry", value = "Expiry interval of the JWT in minutes")
        private final long expiry;

        /**
         * Only the listed RS algorithms are advertised in the API model; the field itself accepts
         * any string.
         */
        @ApiModelProperty(name = "algorithm", value = "Type of algorithm that needs to be used for signing the JWT", allowableValues = "RS256,RS384,RS512")
        private final String algorithm;

        @ApiModelProperty(name = "accessTokenExpInterval", value = "Expiry interval in seconds for the generated access token ")
        private final int accessTokenExpInterval;

        @ApiModelProperty(name = "authCodeExpInterval", value = "Expiry interval in seconds for the generated authorization code in" +
                " Authorization code grant type")
        private final int authCodeExpInterval;

        /**
         * A primitive boolean, so a builder or JSON with no value gives false.
         */
        @ApiModelProperty(name = "enforcePKCE", value = "Global option to apply PKCE security, for the public clients using authorization code grant type." +
                " Applicable only for local auth server")
        private final boolean enforcePKCE;

        public TokenGeneratorConfig(String audience, long expiry, String algorithm, int accessTokenExpInterval, int authCodeExpInterval, boolean enforcePKCE) {
            this.audience = audience;
            this.expiry = expiry;
            this.algorithm = algorithm;
            this.accessTokenExpInterval = accessTokenExpInterval;
            this.authCodeExpInterval = authCodeExpInterval;
            this.enforcePKCE = enforcePKCE;
        }

        public String getAudience() {
            return audience;
        }

        public long getExpiry() {
            return expiry;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public int getAccessTokenExpInterval() {
            return accessTokenExpInterval;
        }

        public int getAuthCodeExpInterval() {
            return authCodeExpInterval;
        }

        public boolean isEnforcePKCE() {
            return enforcePKCE;
        }

        @JsonPOJOBuilder
        public static class Builder {
            private String audience;
            private long expiry;
            private String algorithm;
            private int accessTokenExpInterval;
            private int authCodeExpInterval;
            private boolean enforcePKCE;

            /**
             * Copies all six values. A null source keeps the primitive defaults, which are 0 for
             * the numbers and false for enforcePKCE.
             */
            public Builder(TokenGeneratorConfig that) {
                if (that == null) {
                    return;
                }
                this.audience = that.audience;
                this.expiry = that.expiry;
                this.algorithm = that.algorithm;
                this.accessTokenExpInterval = that.accessTokenExpInterval;
                this.authCodeExpInterval = that.authCodeExpInterval;
                this.enforcePKCE = that.enforcePKCE;
            }

            public Builder() {
            }

            public Builder withAudience(String audience) {
                this.audience = audience;
                return this;
            }

            public Builder withExpiry(long expiry) {
                this.expiry = expiry;
                return this;
            }

            public Builder withAlgorithm(String algorithm) {
                this.algorithm = algorithm;
                return this;
            }

            public Builder withAccessTokenExpInterval(int accessTokenExpInterval) {
                this.accessTokenExpInterval = accessTokenExpInterval;
                return this;
            }

            public Builder withAuthCodeExpInterval(int authCodeExpInterval) {
                this.authCodeExpInterval = authCodeExpInterval;
                return this;
            }

            public Builder withEnforcePKCE(boolean enforcePKCE) {
                this.enforcePKCE = enforcePKCE;
                return this;
            }

            public TokenGeneratorConfig build() {
                return new TokenGeneratorConfig(audience, expiry, algorithm, accessTokenExpInterval, authCodeExpInterval, enforcePKCE);
            }
        }


    }


    /**
     * Immutable connection settings for reaching a remote server: host, port, credentials, SSL
     * flag, ACL and connection limits.
     */
    @JsonDeserialize(builder = RemoteISConfig.Builder.class)
    public static class RemoteISConfig implements Serializable {

        @ApiModelProperty(name = "host", value = "Host name or IP address of the remote server for which you are creating an alias")
        private final String host;

        /**
         * Primitive int; when it is not given, the builder passes 0. The example value only
         * appears in the API model.
         */
        @ApiModelProperty(name = "port", value = "Port number on which the remote server listens for incoming requests from your server", example = "5555")
        private final int port;

        @ApiModelProperty(name = "username", value = "User name for a user account on the remote server. When you invoke a " +
                "service using this alias, the remote server uses this user account for authentication and access control.")
        private final String username;

        /**
         * Stored and serialized as a plain String. It is not a GatewaySecret and is not handled by
         * the alias's secret methods.
         */
        @ApiModelProperty(name = "password", value = "Password of the corresponding user in remote IS authorization server")
        private final String password;

        @ApiModelProperty(name = "useSSL", value = "Whether you want your server to connect to the remote server using " +
                "Secure Sockets Layer (SSL).")
        private final boolean useSSL;

        @ApiModelProperty(name = "acl", value = "ACL that governs which user groups on your server can use this alias for the remote " +
                "server. Select an ACL from the drop down list. By default, only members of groups governed by the Internal ACL can " +
                "use this alias.")
        private final String acl;

        @ApiModelProperty(name = "timeout", value = "Specifies the length of time (in minutes) that your server maintains an idle " +
                "connection to a remote server.")
        private final int timeout;

        /**
         * When it is not given, the builder passes 0 to the constructor; this class applies no
         * default count of its own.
         */
        @ApiModelProperty(name = "keepAlive", value = "Sets the default number of client keep alive connections to retain for a " +
                "given target endpoint. If not specified, five keep alive connections are retained.")
        private final int keepAlive;

        public RemoteISConfig(String host, int port, String username, String password, boolean useSSL, String acl, int timeout, int keepAlive) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
            this.useSSL = useSSL;
            this.acl = acl;
            this.timeout = timeout;
            this.keepAlive = keepAlive;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public boolean isUseSSL() {
            return useSSL;
        }

        public String getAcl() {
            return acl;
        }

        public int getTimeout() {
            return timeout;
        }

        public int getKeepAlive() {
            return keepAlive;
        }

        @JsonPOJOBuilder
        public static class Builder {
            private String host;
            private int port;
            private String username;
            private String password;
            private boolean useSSL;
            private String acl;
            private int timeout;
            private int keepAlive;

            /**
             * Field-by-field copy; a null source keeps null strings, 0 for the numbers and false
             * for useSSL.
             */
            public Builder(RemoteISConfig that) {
                if (that == null) {
                    return;
                }
                this.host = that.host;
                this.port = that.port;
                this.username = that.username;
                this.password = that.password;
                this.useSSL = that.useSSL;
                this.acl = that.acl;
                this.timeout = that.timeout;
                this.keepAlive = that.keepAlive;
            }

            public Builder() {
            }

            public Builder withHost(String host) {
                this.host = host;
                return this;
            }

            public Builder withPort(int port) {
                this.port = port;
                return this;
            }

            public Builder withUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder withPassword(String password) {
                this.password = password;
                return this;
            }

            public Builder withUseSSL(boolean useSSL) {
                this.useSSL = useSSL;
                return this;
            }

            public Builder withAcl(String acl) {
                this.acl = acl;
                return this;
            }

            public Builder withTimeout(int timeout) {
                this.timeout = timeout;
                return this;
            }

            public Builder withKeepAlive(int keepAlive) {
                this.keepAlive = keepAlive;
                return this;
            }

            public RemoteISConfig build() {
                return new RemoteISConfig(host, port, username, password, useSSL, acl, timeout, keepAlive);
            }
        }
    }

    /**
     * One OAuth2 scope. Equality covers both name and description, so a set may hold two scopes
     * with the same name and different descriptions, while scopeExists would still treat that name
     * as present.
     */
    @JsonDeserialize(builder = Scope.Builder.class)
    public static class Scope implements Serializable {

        @ApiModelProperty(name = "name", value = "Name of the oauth2 scope")
        private final String name;

        @ApiModelProperty(name = "description", value = "Description of the oauth2 scope")
        private final String description;

        public Scope(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }


        public String getDescription() {
            return description;
        }

        @JsonPOJOBuilder
        public static class Builder {
            private String name;
            private String description;

            public Builder() {
            }

            /**
             * There is no null check here, unlike the other copy builders, so a null scope fails
             * on the first field read.
             */
            public Builder(Scope that) {
                this.name = that.name;
                this.description = that.description;
            }

            public Builder withName(String name) {
                this.name = name;
                return this;
            }

            public Builder withDescription(String description) {
                this.description = description;
                return this;
            }

            public Scope build() {
                return new Scope(name, description);
            }
        }

        /**
         * Requires the exact same runtime class, and compares both fields with Objects.equals, so
         * two nulls count as equal.
         */
        @Override
        public boolean equals(Object that) {
            if (this == that) return true;
            if (that == null || getClass() != that.getClass()) return false;
            final Scope thatScope = (Scope) that;
            return Objects.equals(name, thatScope.name) &&
                    Objects.equals(description, thatScope.description);
        }

        /**
         * Hashes the same two fields that equals compares, keeping HashSet lookups consistent with
         * equals.
         */
        @Override
        public int hashCode() {
            return Objects.hash(name, description);
        }
    }

}
