package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.ScopableObject;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Scope implements ScopableObject, Serializable {
    private String name;
    private String description;

    private static final long serialVersionUID = 1L;

    /**
     * A named group of API resources/operations that carries its own policies and may be tied to an
     * OAuth2 scope.
     */
    private List<String> policies = new ArrayList<>();
    private String oAuth2ScopeName;
    private Boolean mashedUpAPI;

    @Override
    public List<String> getPolicies() {
        return policies;
    }

    /**
     * Keeps a modifiable copy (policy ids are later replaced in place).
     */
    public void setPolicies(List<String> policies) {
        this.policies = policies == null ? null : new ArrayList<>(policies);
    }

    public String getoAuth2ScopeName() {
        return oAuth2ScopeName;
    }

    public void setoAuth2ScopeName(String oAuth2ScopeName) {
        this.oAuth2ScopeName = oAuth2ScopeName;
    }

    /**
     * True only when the scope belongs to a mashed-up API; unset counts as false.
     */
    public boolean isMashedUpAPI() {
        return Boolean.TRUE.equals(mashedUpAPI);
    }

    public void setMashedUpAPI(Boolean mashedUpAPI) {
        this.mashedUpAPI = mashedUpAPI;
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
}
