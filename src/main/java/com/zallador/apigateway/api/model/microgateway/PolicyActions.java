/*
 * Models a policy action as an id, template key and name for JSON exchange, skipping unknown input
 * properties and null output fields. Value equality and hashing cover all three fields with
 * null-safe helpers, so two actions built from the same data count as the same entry in a set.
 */
package com.zallador.apigateway.api.model.microgateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyActions {
    private String id;
    private String templateKey;
    private String name;

    /**
     * A policy action of a microgateway API.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Strict class check: a subclass with the same values is still unequal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PolicyActions other = (PolicyActions) obj;
        // A null field equals only a null field, e.g. templateKey null vs "x" gives false.
        return Objects.equals(id, other.id)
                && Objects.equals(templateKey, other.templateKey)
                && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        // Any field added to equals must be added here too, or equal objects may hash apart.
        return Objects.hash(id, templateKey, name);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTemplateKey() {
        return templateKey;
    }

    public void setTemplateKey(String templateKey) {
        this.templateKey = templateKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
