/*
 * Holds one resource path and its applicable methods as a JSON model that omits null fields,
 * ignores unknown properties and compares by value.
 */
package com.zallador.apigateway.api.model.microgateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Resources {
    private String path;
    private String applicableMethods;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getApplicableMethods() {
        return applicableMethods;
    }

    public void setApplicableMethods(String applicableMethods) {
        this.applicableMethods = applicableMethods;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Requires exactly the same class, so an instance of a subclass never equals a Resources;
        // both fields are compared null-safely.
        if (getClass() != obj.getClass()) {
            return false;
        }

        Resources resources = (Resources) obj;
        return Objects.equals(resources.getPath(), path) && Objects.equals(resources.getApplicableMethods(), applicableMethods);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal objects get equal hash codes.
        return Objects.hash(path, applicableMethods);
    }
}
