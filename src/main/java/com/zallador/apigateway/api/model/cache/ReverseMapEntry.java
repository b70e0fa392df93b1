/*
 * Persistable record of one reverse-index mapping: the index type, a key string and a value
 * string, plus an id and the primary node the record is assigned to. All fields are plain mutable
 * properties with no validation.
 */
package com.zallador.apigateway.api.model.cache;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

/**
 * Unset (null) fields such as primaryNode are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "reversemaps")
public class ReverseMapEntry implements GatewayEntity.DistributedValue {

    @Id
    private String id;

    private ReverseIndexType type;
    private String key;
    private String value;

    private Node primaryNode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ReverseIndexType getType() {
        return type;
    }

    public void setType(ReverseIndexType type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the same id as getId. It is excluded from JSON, so the id is written only once,
     * under "id".
     */
    @Override
    @JsonIgnore
    public String getEntityId() {
        return id;
    }

    @Override
    public Node getPrimaryNode() {
        return primaryNode;
    }

    @Override
    public void setPrimaryNode(Node node) {
        this.primaryNode = node;
    }
}
