/*
 * Holds one OpenID Connect client registration: client id, name, version, redirect URIs, scopes,
 * client secret, token endpoint auth method, grant and response types, and application type.
 * Instances come from the constructor or from the nested builder, which gathers values through
 * chained with-calls and can also attach a property map. The ten registration fields are final and
 * the getters return them as stored, so list fields share their contents with whoever supplied
 * them.
 */
package com.zallador.apigateway.api.model.security.openid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OIDCClientRegistration implements GatewayOIDCClientRegistration {

    /**
     * Final references only; the lists they point to can still be changed by anyone who holds
     * them.
     */
    private final String clientId;
    private final String name;
    private final String version;
    private final List<String> redirectURIs;
    private final List<String> scopes;
    private final String clientSecret;
    private final String tokenEndpointAuthMethod;
    private final List<String> grantTypes;
    private final List<String> responseTypes;
    private final String applicationType;

    /**
     * The constructor takes no property map, so an instance built this way keeps the empty map set
     * below.
     */
    public OIDCClientRegistration(String clientId, String name, String version, List<String> redirectURIs, List<String> scopes, String clientSecret, String tokenEndpointAuthMethod, List<String> grantTypes, List<String> responseTypes, String applicationType) {
        this.clientId = clientId;
        this.name = name;
        this.version = version;
        this.redirectURIs = redirectURIs;
        this.scopes = scopes;
        this.clientSecret = clientSecret;
        this.tokenEndpointAuthMethod = tokenEndpointAuthMethod;
        this.grantTypes = grantTypes;
        this.responseTypes = responseTypes;
        this.applicationType = applicationType;
    }

    /**
     * Not final, unlike the other fields, so that build in the nested builder can replace it after
     * construction.
     */
    private Map<String, Object> properties = new HashMap<>();

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public List<String> getRedirectURIs() {
        return redirectURIs;
    }

    @Override
    public List<String> getScopes() {
        return scopes;
    }

    @Override
    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public String getTokenEndpointAuthMethod() {
        return tokenEndpointAuthMethod;
    }

    @Override
    public List<String> getGrantTypes() {
        return grantTypes;
    }

    @Override
    public List<String> getResponseTypes() {
        return responseTypes;
    }

    @Override
    public String getApplicationType() {
        return applicationType;
    }

    @Override
    public <T> T getProperty(String key, T defaultValue, Class<T> clazz) {
        return null;
    }

    /**
     * Every field starts null except properties, so a registration built without a given with-call
     * carries null for that value.
     */
    public static final class OIDCClientRegistrationBuilder {
        private String clientId;
        private String name;
        private String version;
        private List<String> redirectURIs;
        private List<String> scopes;
        private String clientSecret;
        private String tokenEndpointAuthMethod;
        private List<String> grantTypes;
        private List<String> responseTypes;
        private String applicationType;
        private Map<String, Object> properties = new HashMap<>();

        /**
         * Private, so a builder is obtained only through anOIDCClientRegistration.
         */
        private OIDCClientRegistrationBuilder() {
        }

        public static OIDCClientRegistrationBuilder anOIDCClientRegistration() {
            return new OIDCClientRegistrationBuilder();
        }

        public OIDCClientRegistrationBuilder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public OIDCClientRegistrationBuilder withName(String name) {
            this.name = name;
            return this;
        }

        public OIDCClientRegistrationBuilder withVersion(String version) {
            this.version = version;
            return this;
        }

        /**
         * Keeps the caller's list itself, which is later shared by every registration this builder
         * builds.
         */
        public OIDCClientRegistrationBuilder withRedirectURIs(List<String> redirectURIs) {
            this.redirectURIs = redirectURIs;
            return this;
        }

        public OIDCClientRegistrationBuilder withScopes(List<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        public OIDCClientRegistrationBuilder withClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        public OIDCClientRegistrationBuilder withTokenEndpointAuthMethod(String tokenEndpointAuthMethod) {
            this.tokenEndpointAuthMethod = tokenEndpointAuthMethod;
            return this;
        }

        public OIDCClientRegistrationBuilder withGrantTypes(List<String> grantTypes) {
            this.grantTypes = grantTypes;
            return this;
        }

        public OIDCClientRegistrationBuilder withResponseTypes(List<String> responseTypes) {
            this.responseTypes = responseTypes;
            return this;
        }

        public OIDCClientRegistrationBuilder withApplicationType(String applicationType) {
            this.applicationType = applicationType;
            return this;
        }

        /**
         * Replaces the default empty map; passing null leaves the built registration with a null
         * map.
         */
        public OIDCClientRegistrationBuilder withProperties(Map<String, Object> properties) {
            this.properties = properties;
            return this;
        }

        /**
         * Each call makes a new registration from the current values, so one builder can produce
         * several instances that share the same lists and property map.
         */
        public OIDCClientRegistration build() {
            OIDCClientRegistration oIDCClientRegistration = new OIDCClientRegistration(clientId, name, version, redirectURIs, scopes, clientSecret, tokenEndpointAuthMethod, grantTypes, responseTypes, applicationType);
            // Needed because the constructor has no property parameter; the nested class can set
            // the private field directly.
            oIDCClientRegistration.properties = this.properties;
            return oIDCClientRegistration;
        }
    }
}
