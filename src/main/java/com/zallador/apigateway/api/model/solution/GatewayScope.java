/*
 * Immutable model for one named scope mapping, tying a list of API or API-scope IDs and a list of
 * authorization-server scopes to a single ID. Instances come from the constructor or from the
 * nested Builder, which Jackson also uses to deserialize JSON. The constructor copies incoming
 * collections into the object's own lists, and the list getters hand out read-only views, so a
 * built instance cannot change afterwards. Changes are made by copying through
 * Builder(GatewayScope), adjusting fields and calling build; merge uses that path to union API IDs
 * from an older instance.
 */
package com.zallador.apigateway.api.model.solution;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Unknown JSON properties are skipped rather than failing. The Builder repeats this setting
 * because deserialization goes through it, not through this class.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(indexName = "gateway_{0}", typeName = "gatewayscopes")
@JsonDeserialize(builder = GatewayScope.Builder.class)
@ApiModel(description = "Maps the authorization server scope with APIs or API scopes")
public class GatewayScope implements GatewayEntity, ModelAcceptVisitor<ModelVisitor>{

    @Id
    @ApiModelProperty(name="id", value = "A unique ID for the OAuth scope mapping")
    final private String id;

    @ApiModelProperty(name="scopeName", value = "Name of the OAuth scope mapping")
    final private String scopeName;

    @ApiModelProperty(name="scopeDescription", value = "Description for the OAuth scope mapping")
    final private String scopeDescription;

    @ApiModelProperty(name="audience", value = "This field is optional. This value will be used in scope level audience matching")
    final private String audience;

    /**
     * Final and created here, so the constructor can only append to it. A null argument therefore
     * leaves an empty list, never a null one.
     */
    @ApiModelProperty(name="apiScopes",value = "List of API IDs (or API Scope IDs) mapped the auth server scope")
    final private List<String> apiScopes = new ArrayList<>();

    @ApiModelProperty(name="requiredAuthScopes",value = "List of oauth scope entries from the authorization server definition")
    final private List<AuthServerScope> requiredAuthScopes = new ArrayList<>();


    /**
     * Collections are copied element by element into this object's own lists, so later changes to
     * the caller's collections do not show here. Null collections give empty lists, and duplicates
     * are kept as given.
     */
    public GatewayScope(  String id,
                          String scopeName,
                          String scopeDescription,
                          String audience,
                          Collection<String> apiScopes,
                          Collection<AuthServerScope> requiredAuthScopes) {

        this.id = id;
        this.scopeName = scopeName;
        this.scopeDescription = scopeDescription;
        if (apiScopes != null) {
            this.apiScopes.addAll(apiScopes);
        }
        if (requiredAuthScopes != null){
            this.requiredAuthScopes.addAll(requiredAuthScopes);
        }
        this.audience = audience;
    }

    public String getAudience() {
        return audience;
    }

    public String getScopeName() {
        return scopeName;
    }

    /**
     * Read-only view of the internal list: add or remove calls throw
     * UnsupportedOperationException.
     */
    public List<String> getApiScopes() {
        return Collections.unmodifiableList(apiScopes);
    }

    public String getScopeDescription() {
        return scopeDescription;
    }

    /**
     * Read-only view as with getApiScopes. The AuthServerScope elements themselves are immutable,
     * so nothing reachable from here can be changed.
     */
    public List<AuthServerScope> getRequiredAuthScopes(){
        return Collections.unmodifiableList(requiredAuthScopes);
    }

    public String getId() {
        return id;
    }

    /**
     * Kept out of JSON because it only repeats id, which is already serialized.
     */
    @JsonIgnore
    @Override
    public String getEntityId() {
        return id;
    }

    /**
     * Double dispatch: the visitor's overload for GatewayScope is chosen at compile time from the
     * static type of this.
     */
    @Override
    public void accept(ModelVisitor v)throws Exception {
        v.visit(this);
    }

    /**
     * Keeps every field of this instance, including id, scopeName and requiredAuthScopes, and
     * replaces only apiScopes with the union of both instances. Example: old [a, b] and this [b,
     * c] give {a, b, c}; duplicates collapse, and the HashSet leaves the order unspecified. The
     * argument must not be null, because its getApiScopes is called at once.
     */
    public GatewayScope merge(GatewayScope oldGatewayScope){
        Set<String> mergedApiScopes = new HashSet<String>(oldGatewayScope.getApiScopes());
        mergedApiScopes.addAll(getApiScopes());
        return new GatewayScope.Builder(this).withApiScopes(mergedApiScopes).build();
    }


    /**
     * With default JsonPOJOBuilder settings, Jackson fills this builder through its with-prefixed
     * methods and then calls build.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder
    public static class Builder{

        private String id;
        private String scopeName;
        private String audience;
        private String scopeDescription;
        private List<String> apiScopes = new ArrayList<>();
        private final List<AuthServerScope> requiredAuthScopes = new ArrayList<>();

        /**
         * Copies every field, including id, so build on this builder keeps the same identity
         * unless withId is called.
         */
        public Builder(GatewayScope gatewayScope){
            id                = gatewayScope.id;
            scopeDescription  = gatewayScope.scopeDescription;
            scopeName         = gatewayScope.scopeName;
            audience          = gatewayScope.audience;
            this.apiScopes.addAll(gatewayScope.getApiScopes());
            this.requiredAuthScopes.addAll(gatewayScope.getRequiredAuthScopes());
        }

        /**
         * No-arg constructor lets Jackson create the builder before applying JSON properties; all
         * fields start null or empty.
         */
        public Builder(){
        }

        public Builder withId(String id){
            this.id = id;
            return this;
        }

        public Builder withScopeName(String scopeName){
            this.scopeName = scopeName;
            return this;
        }

        public Builder withAudience(String audience) {
           this.audience = audience;
           return this;
        }

        public Builder withScopeDescription(String scopeDescription){
            this.scopeDescription = scopeDescription;
            return this;
        }

        /**
         * Replaces rather than appends. A null argument is ignored and leaves the current list as
         * it was.
         */
        public Builder withApiScopes(Collection<String> apiScopes){
            if (apiScopes != null) {
                this.apiScopes.clear();
                this.apiScopes.addAll(apiScopes);
            }
            return this;
        }
        /**
         * Same replace-or-ignore rule as withApiScopes, for the auth-server scope list.
         */
        public Builder withRequiredAuthScopes(List<AuthServerScope> authScopes){
            if (authScopes != null) {
                this.requiredAuthScopes.clear();
                this.requiredAuthScopes.addAll(authScopes);
            }
            return this;
        }

        /**
         * A missing id is filled with a random UUID and stored back in the builder, so repeated
         * build calls on one builder share that ID. Separate builders without an id each get a
         * different one.
         */
        public GatewayScope build(){
            if ( id == null ){
               this.id = UUID.randomUUID().toString();
            }
            return new GatewayScope(id,scopeName,scopeDescription,audience,apiScopes,requiredAuthScopes);
        }
    }

    /**
     * Immutable pair of an authorization-server alias and a scope name defined on that server,
     * deserialized through its own Builder.
     */
    @JsonDeserialize(builder = AuthServerScope.Builder.class)
    @ApiModel(description = "Represents the oauth scope from an authorization server")
    public static class AuthServerScope{

        @ApiModelProperty(name="authServerAlias", value = "Name of the authorization server")
        final private String authServerAlias;

        @ApiModelProperty(name="scopeName", value = "OAuth scope name from authorization server definition")
        final private String scopeName;
        public AuthServerScope(String authServerAlias,String scopeName){
            this.authServerAlias = authServerAlias;
            this.scopeName = scopeName;
        }

        public String getAuthServerAlias() {
            return authServerAlias;
        }

        public String getScopeName() {
            return scopeName;
        }

        /**
         * Uses the same default with-prefix and build method convention as the outer Builder;
         * either field left unset stays null.
         */
        @JsonPOJOBuilder
        public static class Builder{

              private String authServerAlias;

              private String scopeName;

              public Builder withAuthServerAlias(String authServerAlias){
                  this.authServerAlias = authServerAlias;
                  return this;
              }

              public Builder withScopeName(String scopeName){
                  this.scopeName  = scopeName;
                  return this;
              }

              public AuthServerScope build(){
                 return new AuthServerScope(authServerAlias,scopeName);
              }
        }
    }

}
