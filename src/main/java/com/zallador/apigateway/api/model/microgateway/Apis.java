/*
 * Describes one API deployed to a micro gateway: its id, name, version, endpoints, type,
 * description, scopes and policy actions. It is bound from JSON with unknown properties ignored
 * and null fields left out. equals compares policy actions and scopes element by element in array
 * order, then name and version ignoring case, then id exactly. hashCode uses only the id, so
 * objects with equal ids share a hash.
 */
package com.zallador.apigateway.api.model.microgateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Apis{
    private String id;
    private String apiVersion;
    private Scopes[] scopes;
    private String apiName;
    private String systemVersion;
    private String httpsEndpoint;
    private String httpEndpoint;
    private PolicyActions [] policyActions;
    private String type;
    private String apiDescription;

    public String getId ()
    {
        return id;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public String getApiVersion ()
    {
        return apiVersion;
    }

    public void setApiVersion (String apiVersion)
    {
        this.apiVersion = apiVersion;
    }

    public Scopes[] getScopes ()
    {
        return scopes;
    }

    public void setScopes (Scopes[] scopes)
    {
        this.scopes = scopes;
    }

    public String getApiName ()
    {
        return apiName;
    }

    public void setApiName (String apiName)
    {
        this.apiName = apiName;
    }

    public String getSystemVersion ()
    {
        return systemVersion;
    }

    public void setSystemVersion (String systemVersion)
    {
        this.systemVersion = systemVersion;
    }

    public String getHttpsEndpoint ()
    {
        return httpsEndpoint;
    }

    public void setHttpsEndpoint (String httpsEndpoint)
    {
        this.httpsEndpoint = httpsEndpoint;
    }

    public String getHttpEndpoint ()
    {
        return httpEndpoint;
    }

    public void setHttpEndpoint (String httpEndpoint)
    {
        this.httpEndpoint = httpEndpoint;
    }

    public PolicyActions[] getPolicyActions ()
    {
        return policyActions;
    }

    public void setPolicyActions (PolicyActions[] policyActions)
    {
        this.policyActions = policyActions;
    }

    public String getType ()
    {
        return type;
    }

    public void setType (String type)
    {
        this.type = type;
    }

    public String getApiDescription ()
    {
        return apiDescription;
    }

    public void setApiDescription (String apiDescription)
    {
        this.apiDescription = apiDescription;
    }

    @Override
    public String toString()
    {
        // The arrays are concatenated directly, so the scopes and policyActions parts show each
        // array's type and identity hash rather than its elements.
        return "microgateway.Apis [id = "+id+", apiVersion = "+apiVersion+", scopes = "+scopes+", apiName = "+apiName+", systemVersion = "+systemVersion+", httpsEndpoint = "+httpsEndpoint+", httpEndpoint = "+httpEndpoint+", policyActions = "+policyActions+", type = "+type+", apiDescription = "+apiDescription+"]";
    }

    public boolean equals(Object o) {
        if(o==null)
            return false;
        if (o == this) {
            return true;
        }
        if (o.getClass() != this.getClass()) {
            return false;
        }

        Apis apis = (Apis)o;
        //policyActions
        for( int i=0;i<policyActions.length;i++) {
            // Index i walks this object's policy actions and reads the same position in the other
            // object. Two lists holding the same actions in a different order are therefore
            // unequal.
            if(!(Objects.equals(policyActions[i], apis.getPolicyActions()[i])))
                return false;
        }
        //scopes
        for( int i=0;i<scopes.length;i++){
            // Scopes are matched by position in the same way. Each entry is compared with
            // Objects.equals, so two null entries count as equal.
            if(!(Objects.equals(scopes[i],apis.getScopes()[i])))
                return false;
        }
        //Ignore Case in Naming Assets
        if((apis.getApiName()!=null) && (!apis.getApiName().equalsIgnoreCase(this.getApiName())))
            return false;

        // Version follows the same rule as the name. Only a non-null version on the other object
        // is compared, so "V1" and "v1" match, and a null there skips the check.
        if((apis.getApiVersion()!=null) && (!apis.getApiVersion().equalsIgnoreCase(this.getApiVersion())))
            return false;

        // The id is the one field compared exactly, and two null ids count as equal.
        return (Objects.equals(apis.getId(),this.id));
    }

    /**
     * Hash covers id only, the one field that equals compares exactly.
     */
    public int hashCode() {
        return Objects.hash(id);
    }
}
