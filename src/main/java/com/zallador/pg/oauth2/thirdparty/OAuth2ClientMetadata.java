package com.zallador.pg.oauth2.thirdparty;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.oauth2.ClientMetadataMapping;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.enforce.appfinders.OAuth2BasedAppFinder;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class represents the meta data of a client.
 * <p>
 * It allows parsing from a map to java object and to create JSON representation.
 */
public class OAuth2ClientMetadata {

    /**
     * Log entries are attributed to OAuth2BasedAppFinder, not to this class.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            OAuth2BasedAppFinder.class,
            ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    /**
     * Client names are cut to this length, so a 50-character name keeps only its first 40
     * characters.
     */
    public static final int MAX_CLIENT_NAME_LENGTH = 40;
    private Map<String, Object> metaData = new HashMap<>();

    /**
     * The builder's map is copied, so later builder writes don't reach this object; null gives an
     * empty map.
     */
    private OAuth2ClientMetadata(Map<String, Object> metaData) {
        if (metaData != null)
            this.metaData = new HashMap<>(metaData);

    }

    /**
     * Creates a JSON representation of the current {@link OAuth2ClientMetadata}
     * object.
     *
     * @return Json string
     */
    public String asJson() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            Map<String, Object> pruned = new HashMap<>();
            // Null values are dropped, because putValue stores nulls, for instance when
            // buildFromBuilder copies absent fields. {client_name:"app", logo_uri:null} becomes
            // {"client_name":"app"}.
            metaData.entrySet().stream().filter(e -> e.getValue() != null)
                    .forEach(e -> pruned.put(e.getKey(), e.getValue()));
            return mapper.writeValueAsString(pruned);
        } catch (JsonProcessingException e) {
            LOG_RES.logger().debugStackTrace("Json parsing failed", e);
            // A serialization failure is logged only at debug level and yields an empty JSON
            // object.
            return "{}";
        }
    }

    public Map<String, Object> asMap() {
        Map<String, Object> newMap = new HashMap<>();
        newMap.putAll(metaData);
        // Reads "grant_types" directly, not through a mapping. Given
        // ["authorization_code","password"], authorization_code_allowed and
        // owner_credentials_allowed become true, while implicit_allowed and
        // client_credentials_allowed become false. Without grant types, no flags are added.
        String[] grantTypes = (String[]) metaData.get("grant_types");
        if (grantTypes != null) {
            Set<String> allowedGrantTypes = Arrays.stream(grantTypes).collect(Collectors.toSet());
            newMap.put("authorization_code_allowed", allowedGrantTypes
                    .contains(DynamicClientRegistrationConfig.GrantType.authorization_code.name()));
            newMap.put("implicit_allowed",
                    allowedGrantTypes.contains(DynamicClientRegistrationConfig.GrantType.implicit.name()));
            newMap.put("client_credentials_allowed",
                    allowedGrantTypes.contains(DynamicClientRegistrationConfig.GrantType.client_credentials.name()));
            newMap.put("owner_credentials_allowed",
                    allowedGrantTypes.contains(DynamicClientRegistrationConfig.GrantType.password.name()));
        }
        return newMap;
    }

    /**
     * The constant names are the wire values, written through name().
     */
    public enum TokenEndpointAuthMethod {
        none, client_secret_post, client_secret_basic
    }

    public static class BuilderFactory {
        /**
         * The "IS" mapping and builder are created once in the static block; the builder only
         * serves as a template.
         */
        private static ClientMetadataMapping IS_METADATA_MAPPING;
        private static MetadataBuilder IS_METADATA_BUILDER;

        static {
            ClientMetadataMapping.Builder builder = new ClientMetadataMapping.Builder();
            builder.withProviderName("IS");
            Map<String, String> implNames = new HashMap<>();
            implNames.put("client_name", "name");
            implNames.put("scope", "scopes");
            IS_METADATA_MAPPING = builder.withImplNames(implNames).build();
            IS_METADATA_BUILDER = new MetadataBuilder(IS_METADATA_MAPPING);
        }

        public static MetadataBuilder getBuilder(String providerName) {
            if (providerName == null)
                return getDefaultMetadataBuilder();
            else if ("IS".equalsIgnoreCase(providerName)) {
                // A fresh instance ensures callers never write values into the shared template.
                return IS_METADATA_BUILDER.newInstance();
            } else {
                // Any other provider name is looked up as an alias. It is used only when its type
                // is clientMetadataMapping; an unknown or different alias falls back to the
                // default mapping.
                AliasManager manager = (AliasManager)
                        BeanConfigUtil.getInstance().getBean("aliasManager");
                Alias mapping = manager.getAlias(providerName);
                if (mapping != null && AliasType.clientMetadataMapping == mapping.getType())
                    return new MetadataBuilder((ClientMetadataMapping) mapping);
                else
                    return getDefaultMetadataBuilder();

            }
        }

        /**
         * The Default mapping has no impl names, so spec names are stored unchanged.
         */
        private static MetadataBuilder getDefaultMetadataBuilder() {
            ClientMetadataMapping.Builder builder = new ClientMetadataMapping.Builder();
            builder.withProviderName("Default");
            return new MetadataBuilder(builder.build());
        }
    }

    public static class MetadataBuilder {

        private final ClientMetadataMapping metadataMapping;
        private final Map<String, Object> values = new HashMap<>();

        public MetadataBuilder(ClientMetadataMapping metadataMapping) {
            // A null mapping is replaced by an empty Default one, so metadataMapping is never
            // null.
            if (metadataMapping == null) {
                ClientMetadataMapping.Builder builder = new ClientMetadataMapping.Builder();
                builder.withProviderName("Default");
                metadataMapping = builder.build();
            }
            this.metadataMapping = metadataMapping;
        }

        public ClientMetadataMapping getMetadataMapping() {
            return metadataMapping;
        }

        public MetadataBuilder newInstance() {
            return new MetadataBuilder(this.metadataMapping);
        }

        public MetadataBuilder withRedirectUris(String[] uris) {
            putValue("redirect_uris", uris);
            return this;
        }

        public MetadataBuilder withTokenEndpointAuthMethod(TokenEndpointAuthMethod tokenEndpointAuthMethod) {
            putValue("token_endpoint_auth_method", tokenEndpointAuthMethod.name());
            return this;
        }

        public MetadataBuilder withGrantTypes(String[] grantTypes) {
            putValue("grant_types", grantTypes);
            return this;
        }

        public MetadataBuilder withResponseTypes(String[] responseTypes) {
            putValue("response_types", responseTypes);
            return this;
        }

        public MetadataBuilder withClientName(String name) {
            if (name != null && name.length() > MAX_CLIENT_NAME_LENGTH)
                name = name.substring(0, MAX_CLIENT_NAME_LENGTH);
            putValue("client_name", name);
            return this;
        }

        public MetadataBuilder withClientUri(URL clientUri) {
            putValue("client_uri", clientUri);
            return this;
        }

        public MetadataBuilder withLogoUri(URL logoUri) {
            putValue("logo_uri", logoUri);
            return this;
        }

        public MetadataBuilder withScope(String[] scopes) {
            // Scopes are joined with spaces, so ["read","write"] becomes "read write". A null
            // array leaves any existing value in place, unlike the other setters, which store
            // null.
            if (scopes != null)
                putValue("scope", String.join(" ", scopes));
            return this;
        }

        public MetadataBuilder withContacts(String[] contacts) {
            putValue("contacts", contacts);
            return this;
        }

        public MetadataBuilder withTosUri(URL tosUri) {
            putValue("tos_uri", tosUri);
            return this;
        }

        public MetadataBuilder withJwksUrl(URL jwksUri) {
            putValue("jwks_uri", jwksUri);
            return this;
        }

        public MetadataBuilder withClientId(String clientId) {
            putValue("client_id", clientId);
            return this;
        }

        public MetadataBuilder withClientSecret(String clientSecret) {
            putValue("client_secret", clientSecret);
            return this;
        }

        public MetadataBuilder withApplicationType(String profileType) {
            // An explicit type wins. Otherwise the mapping's first supported application type is
            // used, or "web" when that list is empty.
            if (profileType != null)
                putValue("application_type", profileType);
            else {
                String type = metadataMapping.getSupportedApplicationTypes().isEmpty() ?
                        "web" :
                        metadataMapping.getSupportedApplicationTypes().get(0);
                putValue("application_type", type);
            }
            return this;
        }

        /**
         * Parses JSON bytes, reads each field under the key the mapping gives, and stores it back
         * through the setters, so names are still truncated and scopes joined. A parse failure is
         * logged at debug level and leaves the builder unchanged.
         */
        public MetadataBuilder fromIdata(byte[] input) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> json = mapper.readValue(input, HashMap.class);
                withClientName((String) json.get(metadataMapping.getImplName("client_name"))).withClientId(
                        (String) json.get(metadataMapping.getImplName("client_id"))).withRedirectUris(
                        getStringArray(json.get(metadataMapping.getImplName("redirect_uris"))))
                        .withClientSecret((String) json.get(metadataMapping.getImplName("client_secret")))
                        .withGrantTypes(getStringArray(json.get(metadataMapping.getImplName("grant_types"))))
                        .withScope(getStringArray(json.get(metadataMapping.getImplName("scope"))));
            } catch (IOException e) {
                LOG_RES.logger().debugStackTrace("Reading from IData failed", e);
            }
            return this;
        }

        /**
         * Normalizes a JSON value to a string array: null stays null, a String[] is returned as
         * is, a List is converted, and any other value becomes a one-element array of its
         * toString(), so "code" becomes ["code"].
         */
        private String[] getStringArray(Object obj) {
            if (obj == null)
                return null;
            else if (obj instanceof String[])
                return (String[]) obj;
            else if (obj instanceof List) {
                List<String> list = (List<String>) obj;
                return list.toArray(new String[list.size()]);
            } else
                return new String[]{obj.toString()};
        }

        /**
         * Extended values whose endpoint type matches are added after the builder's values, so
         * they override equal keys.
         */
        public OAuth2ClientMetadata build(OAuth2Endpoints.Type type) {
            Map<String, Object> allValues = new HashMap<>();
            allValues.putAll(values);
            for (ClientMetadataMapping.ExtendedValue value : metadataMapping.getExtendedValuesV2()) {
                if (value.getEndpointType() == type)
                    allValues.put(value.getKey(), value.getValue());
            }
            return new OAuth2ClientMetadata(allValues);
        }

        /**
         * Copies fourteen fields from another builder, reading through that builder's mapping and
         * writing through this one's, which translates between the two providers' names. Values
         * are copied as stored, without truncation or scope joining. Absent fields arrive as null,
         * overwrite this builder's values, and are later pruned by asJson.
         */
        public OAuth2ClientMetadata buildFromBuilder(MetadataBuilder metadataBuilder, OAuth2Endpoints.Type type) {
            putValue("redirect_uris", metadataBuilder.getValue("redirect_uris"));
            putValue("token_endpoint_auth_method", metadataBuilder.getValue("token_endpoint_auth_method"));
            putValue("grant_types", metadataBuilder.getValue("grant_types"));
            putValue("response_types", metadataBuilder.getValue("response_types"));
            putValue("client_id", metadataBuilder.getValue("client_id"));
            putValue("client_secret", metadataBuilder.getValue("client_secret"));
            putValue("client_name", metadataBuilder.getValue("client_name"));
            putValue("client_uri", metadataBuilder.getValue("client_uri"));
            putValue("logo_uri", metadataBuilder.getValue("logo_uri"));
            putValue("scope", metadataBuilder.getValue("scope"));
            putValue("contacts", metadataBuilder.getValue("contacts"));
            putValue("tos_uri", metadataBuilder.getValue("tos_uri"));
            putValue("jwks_uri", metadataBuilder.getValue("jwks_uri"));
            putValue("application_type", metadataBuilder.getValue("application_type"));
            return build(type);

        }

        /**
         * Looks the value up under the provider's name when the mapping defines one, otherwise
         * under the spec name.
         */
        public Object getValue(String specName) {
            String implName = metadataMapping.getImplName(specName);
            if (implName == null)
                return values.get(specName);
            else
                return values.get(implName);
        }

        /**
         * Uses the same naming rule for writes; a null value is still stored as an entry.
         */
        public void putValue(String specName, Object value) {
            String implName = metadataMapping.getImplName(specName);
            if (implName == null)
                values.put(specName, value);
            else
                values.put(implName, value);
        }
    }
}
