/*
 * Wraps another GatewayEntity as a hint under its own id; the @Document annotation files it under
 * the "hints" type beside the APIs. getEntityId returns the same id as getId.
 */
package com.zallador.apigateway.api.model;

import com.zallador.apigateway.api.model.annotation.Document;

import org.codehaus.jackson.annotate.JsonIgnore;

@Document(indexName = "gateway_{0}", typeName = "hints", numberOfShards = 2)
public class GatewayEntityHint implements GatewayEntity {

    private String id;
    private GatewayEntity hint;

    public void setHint(GatewayEntity hint) {
        this.hint = hint;
    }

    public GatewayEntity getHint() {
        return hint;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @JsonIgnore
    public String getEntityId() {
        return this.id;
    }
}
