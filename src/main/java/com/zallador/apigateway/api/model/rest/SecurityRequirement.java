/*
 * Holds one security requirement in one of two forms. The first is a scheme-to-scopes map, filled
 * from a Swagger 2 or OpenAPI 3 requirement or through requirement(). The second is a name with a
 * parameters map. The converting constructors copy only the outer map into a new LinkedHashMap;
 * the scope lists inside are shared with the source.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A security requirement: scheme names mapped to the scopes they need (Swagger and OpenAPI), or
 * a named scheme with parameters (RAML securedBy).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecurityRequirement implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Map<String, List<String>> parameters;
    private Map<String, List<String>> requirements;

    public SecurityRequirement() {
    }

    /**
     * A null requirement, or one whose requirements map is null, leaves requirements null.
     */
    public SecurityRequirement(io.swagger.models.SecurityRequirement requirement) {
        if (requirement != null && requirement.getRequirements() != null) {
            this.requirements = new LinkedHashMap<>(requirement.getRequirements());
        }
    }

    public SecurityRequirement(io.swagger.v3.oas.models.security.SecurityRequirement requirement) {
        if (requirement != null) {
            // The OpenAPI 3 requirement is itself a map of scheme names to scope lists, so it is
            // copied directly.
            this.requirements = new LinkedHashMap<>(requirement);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, List<String>> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, List<String>> parameters) {
        this.parameters = parameters;
    }

    public Map<String, List<String>> getRequirements() {
        return requirements;
    }

    public void setRequirements(Map<String, List<String>> requirements) {
        this.requirements = requirements;
    }

    public void requirement(String name, List<String> scopes) {
        if (requirements == null) {
            requirements = new LinkedHashMap<>();
        }
        // Null scopes become an empty list, so requirement("api_key", null) stores api_key -> [].
        // A repeated name replaces its earlier scopes.
        requirements.put(name, scopes == null ? new ArrayList<>() : scopes);
    }
}
