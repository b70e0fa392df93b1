/*
 * Models a scope as a name, description and array of Resources for JSON exchange, ignoring unknown
 * input properties and omitting nulls. equals and hashCode compare the array by its elements, so
 * two scopes built separately from the same data are equal and hash alike.
 */
package com.zallador.apigateway.api.model.microgateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Arrays;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Scopes {
    private String name;
    private String description;
    private Resources[] resources;

    /**
     * A scope of a microgateway API: its name and the resources it covers.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Runtime class must match exactly, so subclasses never compare equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Scopes other = (Scopes) obj;
        return Objects.equals(name, other.name)
                && Objects.equals(description, other.description)
                && Arrays.equals(resources, other.resources);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode follows the element-wise equals; a null array hashes as 0.
        return Objects.hash(name, description, Arrays.hashCode(resources));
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

    /**
     * Returns the stored array itself, so changing its elements changes this scope and its hash.
     */
    public Resources[] getResources() {
        return resources;
    }

    public void setResources(Resources[] resources) {
        this.resources = resources;
    }
}
