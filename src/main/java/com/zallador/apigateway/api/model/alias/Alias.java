/*
 * Defines the common base for every alias kind: the shared id, name, description, type, stage and
 * owner fields, plus hooks that subclasses override. Jackson picks the concrete class from the
 * existing "type" property using the subtype table, and the constructor fills that property from
 * the subclass's getType, so a newly built object serializes with the right tag. Secrets hooks,
 * child-alias queries and updateInternals default to doing nothing, while serializeProperties and
 * deserializeProperties hand the object to a visitor-style serializer so each subclass can select
 * its own overload.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.ValidatorType;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.annotation.Validator;
import com.zallador.apigateway.api.model.oauth2.ClientMetadataMapping;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type",visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = SimpleAlias.class, name = "simple"), @JsonSubTypes.Type(value = EndpointAlias.class, name = "endpoint"),
        @JsonSubTypes.Type(value = SOAPMessageSecurityAlias.class, name = "soapMessageSecurityAlias"),
        @JsonSubTypes.Type(value = SAMLIssuerAlias.class, name = "samlIssuerAlias"),
        @JsonSubTypes.Type(value = HTTPTransportSecurityAlias.class, name = "httpTransportSecurityAlias"),
        @JsonSubTypes.Type(value = ThirdPartyOAuth2Alias.class, name = "thirdPartyOAuth2Alias"),
        @JsonSubTypes.Type(value = ClientMetadataMapping.class, name = "clientMetadataMapping"),
        @JsonSubTypes.Type(value = OpenIDProviderAlias.class, name = "openIDProviderAlias"),
        @JsonSubTypes.Type(value = WebmethodsAlias.class, name = "webmethodsAlias"),
        @JsonSubTypes.Type(value = TransformationAlias.class, name = "transformationAlias"),
        @JsonSubTypes.Type(value = ServiceRegistryModel.class, name = "serviceRegistryAlias"),
        @JsonSubTypes.Type(value = AuthServerAlias.class, name = "authServerAlias"),
        @JsonSubTypes.Type(value = AWSConfigurationAlias.class, name = "awsConfigurationAlias"),
        @JsonSubTypes.Type(value = ISConfigurationAlias.class, name = "isConfigurationAlias")
})
@Document(indexName = "gateway_{0}", typeName = "aliases")
public abstract class Alias implements ModelAcceptVisitor<ModelVisitor>, GatewayEntity, Serializable,Cloneable {

    private static final long serialVersionUID = -814844037794303968L;

    public static final String ALIAS_ID = "alias";

    /*
     * A unique ID for the alias
     */
    @Id
    @ApiModelProperty(name ="id", value ="A unique ID for the alias", readOnly=true)
    private String id;

    @ApiModelProperty(name = "name", value = "A unique name for the assertion")
    @Validator(type = ValidatorType.SAFE_TEXT)
    private String name;

    /*
     * Description about the alias
     */
    @ApiModelProperty(name = "description", value = "A description about the alias")
    private String description;

    /*
    * type of the alias
    */
    @ApiModelProperty(name = "type", value = "Type of the alias",
            allowableValues = "simple, endpoint, httpTransportSecurityAlias, soapMessageSecurityAlias, samlIssuerAlias, " +
                    "authServerAlias, webmethodsAlias, transformationAlias, serviceRegistryAlias, clientMetadataMapping," +
                    "awsConfigurationAlias,isConfigurationAlias"
    )
    private String type;

    @ApiModelProperty(name = "stage", value = "Stage for which this alias needs to be used")
    private String stage;

    @ApiModelProperty(name = "owner", value = "Owner of the alias")
    private String owner;

    public String getStage() {
        return stage;
    }
    
    public void setStage(String stage) {
        this.stage = stage;
    }

    public Alias() {
        // Calls the overridable getType during construction: a subclass returning a constant, such
        // as EndpointAlias with AliasType.endpoint, gets type set to "endpoint" before any of its
        // own fields are initialised.
        this.setType(this.getType().toString());
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public AliasType getType() {
        // The lookup trims and ignores case, so " ENDPOINT " still yields AliasType.endpoint; the
        // subclasses shown here override this to return a constant instead.
        return AliasType.value(this.type);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public void accept(ModelVisitor v) throws Exception {
        v.visit(this);
    }

    public boolean containsChildAliases() {
        // Defaults to no children; collectChildAliases returns an immutable empty list, so callers
        // must not add to it.
        return false;
    }

    public List<String> collectChildAliases() {
        return Collections.emptyList();
    }
    
    // Each subclass implements this by passing itself to the matching serialize overload, or
    // leaves it empty when no overload exists for its type.
    public abstract void serializeProperties(AliasSerializer serializer) throws Exception;
    
    public abstract void deserializeProperties(AliasDeserializer deserializer) throws Exception;

    @JsonIgnore
    public String getEntityId() {
        return id;
    }

    /**
     * Save all secrets of an asset in the provided secrets store.
     */
    public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {
        // do nothing by default
    }

    /**
     * Retrieve all the secrets of an asset from the provided secrets
     * store reader.
     *
     * The retrieved secrets will be stored in the appropriate properties.
     */
    public void retrieveSecrets(SecretsStore.Reader secretsStoreReader) {
        // do nothing by default
    }

    /**
     * Remove all the secrets referenced by this entity.
     */
    public void cleanSecrets(SecretsStore.Cleaner secretsStoreCleaner) {
        // do nothing by default
    }

    /**
     * Adds all the handles used by this entity to the given list.
     */
    public void computeHandles(List<String> passmanHandles) {
        // do nothing by default
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Update internal fields.
     *
     * Do nothing by default.
     */
    public void updateInternals() {
        // do nothing by default
    }
    /**
     * Compare the instance with the supplied one by name.
     *
     */
    public boolean isSame(Alias alias) {
        // Matches by name only, ignoring id and type; an alias with a null name never matches, not
        // even another alias with a null name.
        if(name!=null) {
            return name.equals(alias.getName());
        }else{
            return false;
        }
    }

    @Override
    public String toString() {
        // Gives text such as "EndpointAlias alias, name: prod, id: 42" for logs and messages.
        return getClass().getSimpleName() + " alias, name: " + name + ", id: " + id;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so fields are shared references; every field declared
        // here is a String, which cannot be changed in place.
        return super.clone();
    }

}
