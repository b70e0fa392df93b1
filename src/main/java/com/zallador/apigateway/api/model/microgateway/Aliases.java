/*
 * Models an alias as an id, name and type for JSON exchange, ignoring unknown input properties and
 * omitting nulls on output. equals and hashCode both use all three fields through null-safe
 * Objects helpers, so two instances with the same values match as keys in sets and maps.
 */
package com.zallador.apigateway.api.model.microgateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Aliases {
    private String id;
    private String name;
    private String type;

    /**
     * An alias deployed to a microgateway.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // getClass rather than instanceof, so a subclass instance never equals an Aliases with the
        // same fields.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Aliases other = (Aliases) obj;
        return Objects.equals(id, other.id)
                && Objects.equals(name, other.name)
                && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects share a hash; do not change
        // a field while the object sits in a hash-based collection.
        return Objects.hash(id, name, type);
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
