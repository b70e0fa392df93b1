/*
 * Carries a service registration for a Consul agent (id, name, address, port, tags and metadata),
 * written under the capitalized JSON names set by @JsonProperty. The copy constructor puts the tag
 * list and metadata map into new collections, so changing the copy's collections leaves the source
 * untouched.
 */
package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Null fields, including a null tag list or metadata map, are omitted; an empty list or map is
 * still written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceConsulPublishPayload implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The service registered with a Consul agent for one gateway endpoint of an API; the JSON
     * names are those of the agent's service definition.
     */
    @JsonProperty("ID")
    private String id;

    @JsonProperty("Name")
    private String name;

    @JsonProperty("Address")
    private String address;

    /**
     * An Integer rather than an int, so an unset port stays null and is omitted instead of being
     * written as 0.
     */
    @JsonProperty("Port")
    private Integer port;

    @JsonProperty("Tags")
    private List<String> tags;

    @JsonProperty("Meta")
    private Map<String, String> meta;

    public ServiceConsulPublishPayload() {
    }

    public ServiceConsulPublishPayload(ServiceConsulPublishPayload other) {
        this.id = other.id;
        this.name = other.name;
        this.address = other.address;
        this.port = other.port;
        // Copied only one level deep: the String elements are shared, which changes nothing
        // because Strings cannot be altered, and a null collection stays null.
        this.tags = other.tags == null ? null : new ArrayList<>(other.tags);
        this.meta = other.meta == null ? null : new LinkedHashMap<>(other.meta);
    }

    @JsonProperty("ID")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("Address")
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @JsonProperty("Port")
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    @JsonProperty("Tags")
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @JsonProperty("Meta")
    public Map<String, String> getMeta() {
        return meta;
    }

    public void setMeta(Map<String, String> meta) {
        this.meta = meta;
    }
}
