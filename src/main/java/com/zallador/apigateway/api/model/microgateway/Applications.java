/*
 * Models an application as an id, name and version for JSON exchange, skipping unknown incoming
 * properties and null outgoing ones. Equality and hashing are value-based over all three fields,
 * with null handled by the Objects helpers, so duplicates collapse in sets.
 */
package com.zallador.apigateway.api.model.microgateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Applications {
    private String id;
    private String name;
    private String version;

    /**
     * An application registered with a microgateway.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Exact class match is required, so subclasses never compare equal to this type.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Applications other = (Applications) obj;
        // Two nulls count as equal here, e.g. two instances with only name "a" set are equal.
        return Objects.equals(id, other.id)
                && Objects.equals(name, other.name)
                && Objects.equals(version, other.version);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping the equals/hashCode contract.
        return Objects.hash(id, name, version);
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
