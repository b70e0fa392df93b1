/*
 * Trace log entry for a server log message within an invoke: it extends SimpleTraceTree.TraceLog,
 * passing the trace payload and the span id, parent id and previous span id to it, and adds an id
 * and correlation id so the entry can be stored as a GatewayEntity document.
 */
package com.zallador.apigateway.api.model.tracer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.runtime.tracer.ServerLogInfo;
import com.zallador.apigateway.runtime.tracer.SimpleTraceTree;
import com.zallador.apigateway.runtime.tracer.TraceInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "serverlogtracespans")
@ApiModel(value = "ServerLogTraceSpan", description = "This model contains trace spans of all server logs" +
        " in an invoke")
public class ServerLogTraceSpan extends SimpleTraceTree.TraceLog implements GatewayEntity {

    @Id
    @ApiModelProperty(value = "This will be the id span", name = "id")
    private String id;

    @ApiModelProperty(value = "correlationID of the transaction", name = "correlationID")
    private String correlationID;

    /**
     * Jackson builds instances through this constructor from the properties trace, spanId,
     * parentId and prevSpanId. The trace is read as a ServerLogInfo even though the declared type
     * is TraceInfo, and id and correlationID are then filled through their setters.
     */
    @JsonCreator
    public ServerLogTraceSpan(@JsonProperty("trace") @JsonDeserialize(as = ServerLogInfo.class) TraceInfo trace,
            @JsonProperty("spanId") String spanId, @JsonProperty("parentId") String parentId, @JsonProperty("prevSpanId") String prevSpanId) {
        super(trace, spanId, parentId, prevSpanId);
    }

    /**
     * Leaves id and correlation id null, with the superclass fields as its no-arg constructor sets
     * them.
     */
    public ServerLogTraceSpan() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    /**
     * Uses the id field as the entity identifier, the same value getId returns.
     */
    @Override
    public String getEntityId() {
        return id;
    }
}
