/*
 * Holds how one authorization-server provider names the client-registration fields listed in the
 * constants below, plus extra headers per endpoint type, the application types it supports and
 * whether credentials should be generated. Instances come from the Builder, which collects values
 * and hands them to the private constructor for copying, or from the no-argument constructor
 * followed by setters. The map setters and the list setter for extendedValuesV2 merge or append
 * rather than replace, so repeated calls accumulate entries. getImplName turns a specification
 * field name into the provider's name for it. The alias type is fixed, and the secret and property
 * hooks do nothing.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasDeserializer;
import com.zallador.apigateway.api.model.alias.AliasSerializer;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Class defining the client metadata mapping used for client management requests
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ClientMetadataMapping extends Alias {

    private static final long serialVersionUID = -7885298555806289957L;
    /**
     * Specification field names that callers can pass to getImplName. For example,
     * getImplName(CLIENT_NAME) returns "client_name" unless implNames maps that key to something
     * else.
     */
    public static final String REDIRECT_URIS = "redirect_uris";
    public static final String TOKEN_ENDPOINT_AUTH_METHOD = "token_endpoint_auth_method";
    public static final String GRANT_TYPES = "grant_types";
    public static final String APPLICATION_TYPE = "application_type";
    public static final String RESPONSE_TYPES = "response_types";
    public static final String CLIENT_NAME = "client_name";
    public static final String CLIENT_URI = "client_uri";
    public static final String LOGO_URI = "logo_uri";
    public static final String SCOPE = "scope";
    public static final String CONTACTS = "contacts";
    public static final String TOS_URI = "tos_uri";
    public static final String JWKS_URI = "jwks_uri";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    @ApiModelProperty(name = "providerName", value = "Name of the provider")
    @Id
    private String providerName;
    /**
     * Keys are the names looked up by getImplName, and values are what it returns. The map starts
     * empty and is never null, because both setters skip null.
     */
    @ApiModelProperty(name = "implNames", value = "Map of specification names to the implementation names of the service provider")
    private Map<String, String> implNames = new HashMap<>();

    /**
     * Hidden from the API model. Like implNames, it only grows through setters, which merge new
     * entries into it.
     */
    @ApiModelProperty(name = "extendedValues", value = "Map of specification names to the implementation names of the service provider", hidden = true)
    private Map<String, String> extendedValues = new HashMap<>();

    /**
     * Kept as a list, so order is preserved and duplicate entries are allowed. Order also matters
     * to equals.
     */
    @ApiModelProperty(name = "extendedValuesV2", value = "List of headers that needs to be sent along with the client management request")
    private List<ExtendedValue> extendedValuesV2 = new ArrayList<>();

    @ApiModelProperty(hidden = true)
    private String scopeManagementESBService;

    /**
     * Primitive, so it defaults to false when nothing sets it.
     */
    @ApiModelProperty(name = "generateCredentials", value = "Specifies whether API Gateway should generate clientId and client secret")
    private boolean generateCredentials;

    /**
     * Starts empty. The constructor skips a null source, so the list is never null.
     */
    @ApiModelProperty(name = "supportedApplicationTypes", value = "List of application_type values supported by the authorization server provider")
    private List<String> supportedApplicationTypes = new ArrayList<>();

    /**
     * Entries are copied into this object's own collections, so later changes to the builder's
     * maps and lists do not reach it. A null supportedApplicationTypes leaves the list empty. The
     * stored type always comes from getType, whatever the builder received.
     */
    private ClientMetadataMapping(String id, String name, String description, String providerName,
                                  Map<String, String> implNames, Map<String, String> extendedValues,
                                  String scopeManagementESBService, List<ExtendedValue> extendedValuesV2,
                                  boolean generateCredentials, Collection<String> supportedApplicationTypes) {
        this.providerName = providerName;
        setName(name);
        setDescription(description);
        // putAll throws on a null map. The Builder never passes one, because its maps start empty
        // and its map setters ignore null.
        this.implNames.putAll(implNames);
        this.extendedValues.putAll(extendedValues);
        this.scopeManagementESBService = scopeManagementESBService;
        // The Builder's list starts empty, but withExtendedValuesV2 has no null guard, so its
        // argument must be non-null.
        this.extendedValuesV2.addAll(extendedValuesV2);
        if (supportedApplicationTypes != null) {
            this.supportedApplicationTypes.addAll(supportedApplicationTypes);
        }
        this.generateCredentials = generateCredentials;
        // The id and type are set last through the inherited setters, after all of this class's
        // own fields are filled.
        setId(id);
        setType(this.getType().toString());
    }

    /**
     * Leaves all collections empty, the strings null and generateCredentials false.
     */
    public ClientMetadataMapping() {
    }

    /**
     * Overridden to return a constant, so every instance reports the same alias type whatever the
     * builder or setters received.
     */
    @Override
    public AliasType getType() {
        return AliasType.clientMetadataMapping;
    }

    /**
     * This alias holds no GatewaySecret fields, so the secret hooks below do nothing.
     */
    @Override
    public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {

    }

    @Override
    public void retrieveSecrets(SecretsStore.Reader secretsStoreReader) {

    }

    @Override
    public void cleanSecrets(SecretsStore.Cleaner secretsStoreCleaner) {

    }

    /**
     * Adds nothing to passmanHandles, because this alias has no secret whose handle needs
     * computing.
     */
    @Override
    public void computeHandles(List<String> passmanHandles) {

    }

    /**
     * Collects values in its own collections, which start empty. build passes them to the private
     * constructor, which copies them, so one builder can build several independent mappings.
     */
    public static class Builder {
        private String id;
        private String name;
        private String description;
        private String providerName;
        private Map<String, String> implNames = new HashMap<>();
        private Map<String, String> extendedValues = new HashMap<>();
        private List<ExtendedValue> extendedValuesV2 = new ArrayList<>();
        private String scopeManagementESBService;
        private boolean generateCredentials;
        private List<String> supportedApplicationTypes = new ArrayList<>();

        public Builder() {
        }

        /**
         * Copies into this builder's own collections, so edits to the builder never change the
         * source mapping.
         */
        public Builder(ClientMetadataMapping that) {
            // extendedValuesV2, scopeManagementESBService, generateCredentials and
            // supportedApplicationTypes are read directly from the fields. The maps come through
            // getters, and getImplNames returns a read-only view whose entries putAll copies.
            this.id = that.getId();
            this.name = that.getName();
            this.description = that.getDescription();
            this.providerName = that.getProviderName();
            this.implNames.putAll(that.getImplNames());
            this.extendedValues.putAll(that.getExtendedValues());
            this.extendedValuesV2.addAll(that.extendedValuesV2);
            this.scopeManagementESBService = that.scopeManagementESBService;
            this.generateCredentials = that.generateCredentials;
            this.supportedApplicationTypes.addAll(that.supportedApplicationTypes);
        }

        public Builder withProviderName(String providerName) {
            this.providerName = providerName;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Appends to the entries already added; it does not replace them.
         */
        public Builder withExtendedValuesV2(Collection<ExtendedValue> extendedValuesV2) {
            // Calling this twice with the same collection adds each entry twice, since the target
            // is a list.
            this.extendedValuesV2.addAll(extendedValuesV2);
            return this;
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * The argument is ignored because build always takes the type from getType.
         */
        public Builder withType(String type) {
            return this;
        }

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        /**
         * Merges into the existing entries, and later values win for the same key. Null is
         * ignored.
         */
        public Builder withImplNames(Map<String, String> implNames) {
            // Returning early keeps the builder's map non-null for the constructor's putAll.
            if (implNames == null) {
                return this;
            }
            this.implNames.putAll(implNames);
            return this;
        }

        /**
         * Same merge rule as withImplNames: later values replace earlier ones under the same key,
         * and null changes nothing.
         */
        public Builder withExtendedValues(Map<String, String> extendedValues) {
            if (extendedValues == null) {
                return this;
            }
            this.extendedValues.putAll(extendedValues);
            return this;
        }

        public Builder withGenerateCredentials(boolean generateCredentials) {
            this.generateCredentials = generateCredentials;
            return this;
        }

        /**
         * Unlike the map setters, this replaces the previous list instead of merging.
         */
        public Builder withSupportedApplicationTypes(List<String> supportedApplicationTypes) {
            // The list is cleared before addAll, so a null argument throws only after the old
            // entries are already gone.
            this.supportedApplicationTypes.clear();
            this.supportedApplicationTypes.addAll(supportedApplicationTypes);
            return this;
        }

        public Builder withScopeManagementESBService(String scopeManagementESBService) {
            this.scopeManagementESBService = scopeManagementESBService;
            return this;
        }

        /**
         * Each call yields a fresh object with copied collections, so later builder calls never
         * change mappings that were already built.
         */
        public ClientMetadataMapping build() {
            return new ClientMetadataMapping(id, name, description, providerName, implNames, extendedValues,
                    scopeManagementESBService, extendedValuesV2, generateCredentials, supportedApplicationTypes);
        }
    }

    /**
     * Returns the live map, so callers' changes alter this mapping.
     */
    public Map<String, String> getExtendedValues() {
        return extendedValues;
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * Falls back to the specification name itself when no mapping exists, e.g. an unmapped
     * "client_name" returns "client_name".
     */
    public String getImplName(String specName) {
        // A key that is mapped to null also falls back to specName. For example, with implNames
        // {"client_name": "name"}, getImplName("client_name") gives "name" and
        // getImplName("scope") gives "scope".
        if (implNames.get(specName) == null) return specName;
        return implNames.get(specName);
    }

    public List<ExtendedValue> getExtendedValuesV2() {
        return extendedValuesV2;
    }

    /**
     * Appends, so calling it twice accumulates both collections. Null is ignored.
     */
    public void setExtendedValuesV2(Collection<ExtendedValue> extendedValues) {
        // A null argument leaves the list unchanged instead of clearing it.
        if (extendedValues != null) this.extendedValuesV2.addAll(extendedValues);
    }

    /**
     * Read-only view; changes must go through setImplNames or the builder.
     */
    public Map<String, String> getImplNames() {
        return Collections.unmodifiableMap(implNames);
    }

    public String getScopeManagementESBService() {
        return scopeManagementESBService;
    }

    /**
     * Nothing is written by this hook for this alias.
     */
    @Override
    public void serializeProperties(AliasSerializer serializer) {

    }

    /**
     * Nothing is read by this hook, so fields are not filled here.
     */
    @Override
    public void deserializeProperties(AliasDeserializer serializer) {

    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * Merges into the existing map instead of replacing it, and null is ignored. setExtendedValues
     * below behaves the same way.
     */
    public void setImplNames(Map<String, String> implNames) {
        // Keys are never removed this way. For example, existing {a: 1} merged with {a: 2, b: 3}
        // becomes {a: 2, b: 3}, and passing an empty map changes nothing.
        if (implNames != null) this.implNames.putAll(implNames);
    }

    public void setExtendedValues(Map<String, String> extendedValues) {
        if (extendedValues != null) this.extendedValues.putAll(extendedValues);
    }

    public void setScopeManagementESBService(String scopeManagementESBService) {
        this.scopeManagementESBService = scopeManagementESBService;
    }

    public boolean isGenerateCredentials() {
        return generateCredentials;
    }

    public void setGenerateCredentials(boolean generateCredentials) {
        this.generateCredentials = generateCredentials;
    }

    /**
     * Returns the live list.
     */
    public List<String> getSupportedApplicationTypes() {
        return supportedApplicationTypes;
    }

    /**
     * A header name and value to send with requests to one endpoint type. Equality compares all
     * three fields.
     */
    public static class ExtendedValue implements Serializable {

        @ApiModelProperty(name = "endpointType", value = "Type of endpoint for which the additional header needs to sent")
        private OAuth2Endpoints.Type endpointType;
        @ApiModelProperty(name = "key", value = "Header name")
        private String key;
        @ApiModelProperty(name = "value",value = "Header value")
        private String value;

        public ExtendedValue() {
        }

        public ExtendedValue(OAuth2Endpoints.Type endpointType, String key, String value) {
            this.endpointType = endpointType;
            this.key = key;
            this.value = value;
        }

        public OAuth2Endpoints.Type getEndpointType() {
            return endpointType;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setEndpointType(OAuth2Endpoints.Type endpointType) {
            this.endpointType = endpointType;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            // Same instance short-circuits. A subclass instance is never equal, because the
            // classes must match exactly.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ExtendedValue that = (ExtendedValue) o;
            // endpointType is compared by reference, while key and value use null-safe equals, so
            // two null keys match.
            return endpointType == that.endpointType &&
                    Objects.equals(key, that.key) &&
                    Objects.equals(value, that.value);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal entries hash alike, which lists and
            // sets holding them rely on.
            return Objects.hash(endpointType, key, value);
        }
    }

    /**
     * Id, name, description and type are left out, so two mappings with the same content but
     * different identity compare equal. hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClientMetadataMapping that = (ClientMetadataMapping) o;
        // The lists are compared in order. For example, supportedApplicationTypes ["web",
        // "native"] does not equal ["native", "web"], and neither does extendedValuesV2 holding
        // the same entries in another order.
        return generateCredentials == that.generateCredentials &&
                Objects.equals(providerName, that.providerName) &&
                Objects.equals(implNames, that.implNames) &&
                Objects.equals(extendedValues, that.extendedValues) &&
                Objects.equals(extendedValuesV2, that.extendedValuesV2) &&
                Objects.equals(scopeManagementESBService, that.scopeManagementESBService) &&
                Objects.equals(supportedApplicationTypes, that.supportedApplicationTypes);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so mappings that differ only in id, name or
        // description hash alike.
        return Objects.hash(providerName, implNames, extendedValues, extendedValuesV2,
                scopeManagementESBService, generateCredentials, supportedApplicationTypes);
    }
}
