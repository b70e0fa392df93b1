/*
 * Models a policy as an id, name and scope for JSON exchange, ignoring unknown input properties
 * and omitting nulls. equals and hashCode are built on the same three fields with null-safe
 * comparison, so instances with identical values are interchangeable in hash-based collections.
 */
package com.zallador.apigateway.api.model.microgateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Policies {
    private String id;
    private String name;
    private String policyScope;

    /**
     * A policy deployed to a microgateway.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Compares runtime classes, so a subclass instance is never equal to a plain Policies.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Policies other = (Policies) obj;
        // Field by field with Objects.equals, so null matches only null.
        return Objects.equals(id, other.id)
                && Objects.equals(name, other.name)
                && Objects.equals(policyScope, other.policyScope);
    }

    @Override
    public int hashCode() {
        // Must keep hashing exactly the fields compared in equals.
        return Objects.hash(id, name, policyScope);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPolicyScope() {
        return policyScope;
    }

    public void setPolicyScope(String policyScope) {
        this.policyScope = policyScope;
    }
}
