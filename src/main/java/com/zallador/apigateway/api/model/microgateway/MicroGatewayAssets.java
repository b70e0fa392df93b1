/*
 * Stored document, indexed under a gateway_{0} name pattern, that bundles the APIs, applications,
 * policies and aliases of a micro gateway under a unique id. equals walks all four arrays position
 * by position. hashCode turns the hash codes of each API, its scopes, their resources and its
 * policy actions, and of every application, policy and alias, into four strings. It then passes
 * those strings to Objects.hash.
 */
package com.zallador.apigateway.api.model.microgateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(indexName = "gateway_{0}", typeName = "microGatewayAssets")
@ApiModel( value = "MicroGatewayAssets", description = "This model contains the Micro Gateway asset details")

public class MicroGatewayAssets {

    @Id
    @ApiModelProperty( name ="id", value = "A unique ID for the MicroGatewayAssets", readOnly = true)
    private String id;

    private Apis[] apis;
    private Applications[] applications;
    private Policies[] policies;
    private Aliases[] aliases;
    
    public Apis[] getApis() {
        // Returns an empty array instead of null, so callers can loop over the APIs without a null
        // check. The other three array getters return their field unchanged.
        return apis != null ? apis : new Apis[0];
    }

    public void setApis(Apis[] apis) {
        this.apis = apis;
    }

    public Applications[] getApplications() {
        return applications;
    }

    public void setApplications(Applications[] applications) {
        this.applications = applications;
    }

    public Policies[] getPolicies() {
        return policies;
    }

    public void setPolicies(Policies[] policies) {
        this.policies = policies;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Aliases[] getAliases() {
        return aliases;
    }

    public void setAliases(Aliases[] aliases) {
        this.aliases = aliases;
    }
    
    @Override
    public String toString()
    {
        // The id and aliases are left out, and the arrays print as their type and identity hash
        // rather than their contents.
        return "MicroGatewayAssets [apis = "+apis+", applications = "+applications+", policies = "+policies+"]";
    }

       @Override
    public boolean equals(Object o) {
        if(o==null)
            return false;
        if (o == this) {
            return true;
        }
        if (o.getClass() != this.getClass()) {
            return false;
        }

        MicroGatewayAssets microGatewayAssets = (MicroGatewayAssets) o;
        //Apis
        for(int i=0;i<apis.length;i++){
            // Each array is compared by index against the other object's array, so the same APIs
            // in another order make the objects unequal. Entries are compared through
            // Objects.equals, which calls Apis.equals.
            if(!(Objects.equals(apis[i],microGatewayAssets.getApis()[i])))
                return false;
        }
        //Applications
        for( int i=0;i<applications.length;i++){
            if(!(Objects.equals(applications[i],microGatewayAssets.getApplications()[i])))
                return false;
        }
        //Policies
        for( int i=0;i<policies.length;i++){
            if(!(Objects.equals(policies[i],microGatewayAssets.getPolicies()[i])))
                return false;
        }
        //Aliases
        for(int i=0;i<aliases.length;i++){
            if(!(Objects.equals(aliases[i],microGatewayAssets.getAliases()[i])))
                return false;
        }
        // Reached only when each entry of this object's four arrays matched the entry at the same
        // index in the other object.
        return true;
    }

    @Override
    public int hashCode() {
        // Each hash code is appended as decimal text, so hashes 12 and -3 build the string "12-3".
        // The final value therefore depends on the order of entries in each array.
        String apisSting = "";
        String applicationsString = "";
        String policiesString = "";
        String aliasesString = "";
        for(Apis api : apis) {
            apisSting += api.hashCode();
            for (Scopes scopes : api.getScopes()) {
                apisSting += scopes.hashCode();
                // Nested inside the API loop, so each API's scopes and their resources add to the
                // same string as the API itself.
                for (Resources resource : scopes.getResources()) {
                    apisSting += resource.hashCode();
                }
            }
            for(PolicyActions policyAction :api.getPolicyActions()){
                apisSting+=policyAction.hashCode();
            }
        }
        for(Applications application : applications) {
            applicationsString+=application.hashCode();
        }
        for(Policies policy :policies){
            policiesString+=policy.hashCode();
        }
        for(Aliases alias : aliases){
            aliasesString+=alias.hashCode();
        }
        return Objects.hash(apisSting.trim(),applicationsString.trim(),policiesString.trim(),aliasesString.trim());
    }
}
