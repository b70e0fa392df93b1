/*
 * Holds a scope name and the API scope IDs it covers. Jackson builds it through the nested
 * Builder. The constructor copies the given IDs into its own list, and a null collection gives an
 * empty list.
 */
package com.zallador.apigateway.api.model.solution;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@JsonDeserialize(builder = UserDefinedScope.Builder.class)
public class UserDefinedScope {
     final private String scopeName;

     final private List<String> apiScopes = new ArrayList<>();

     public UserDefinedScope(String scopeName,Collection<String> apiScopes){
        this.scopeName = scopeName;
        if (apiScopes != null ){
            this.apiScopes.addAll(apiScopes);
        }
     }

    public String getScopeName() {
        return scopeName;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this object.
     */
    public List<String> getApiScopes() {
        return apiScopes;
    }

    /**
     * Its with-prefixed methods and build method match Jackson's default builder naming, so no
     * builder annotation is needed.
     */
    public static class Builder{
         private String scopeName;
         private List<String> apiScopes = new ArrayList<>();

         public Builder withScopeName(String scopeName){
             this.scopeName = scopeName;
             return this;
         }

        /**
         * Appends rather than replaces, so two calls accumulate both collections, duplicates
         * included. Null is ignored.
         */
        public Builder withApiScopes(Collection<String> apiScopes){
            if (apiScopes != null){
                 this.apiScopes.addAll(apiScopes);
            }
             return this;
         }

         public UserDefinedScope build(){
             return new UserDefinedScope(scopeName,apiScopes);
         }
     }
}
