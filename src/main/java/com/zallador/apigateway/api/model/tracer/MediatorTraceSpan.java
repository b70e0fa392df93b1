/*
 * Trace span for one mediator step in an invoke: the span id, parent span id and previous span id
 * go to SimpleTraceSpan, and this class adds a name, a correlation id and three maps for inputs,
 * outputs and configs. Entries are added one key at a time through input, output and config, and
 * the getters return the live maps. As a GatewayEntity it is stored as a document and identified
 * by its id.
 */
package com.zallador.apigateway.api.model.tracer;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.runtime.tracer.SimpleTraceTree;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "mediatortracespan")
@ApiModel(value = "MediatorTraceSpan", description = "This model contains trace spans of all mediators in an invoke")
public class MediatorTraceSpan extends SimpleTraceTree.SimpleTraceSpan implements Serializable, GatewayEntity {

    private static final long serialVersionUID = 1L;

    @Id
    @ApiModelProperty(value = "This will be the id span", name = "id")
    private String id;

    @ApiModelProperty(value = "correlationID of the transaction", name = "correlationID")
    private String correlationID;

    @ApiModelProperty(value = "Name of the span", name = "name")
    private String name;

    @ApiModelProperty(value = "inputs of the span", name = "inputs")
    private Map<String, Object> inputs = new LinkedHashMap<>();

    @ApiModelProperty(value = "outputs of the span", name = "outputs")
    private Map<String, Object> outputs = new LinkedHashMap<>();

    @ApiModelProperty(value = "configs of the span", name = "configs")
    private Map<String, Object> configs = new LinkedHashMap<>();

    public MediatorTraceSpan(String name, String spanId, String parentSpanId, String prevSpanId) {
        super(spanId, parentSpanId, prevSpanId);
        this.name = name;
    }

    /**
     * Leaves name, id and correlation id null and the three maps empty.
     */
    public MediatorTraceSpan() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Kept out of JSON so the id is written only once, under id.
     */
    @Override
    @JsonIgnore
    public String getEntityId() {
        return id;
    }

    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    /**
     * No null-key check here; LinkedHashMap accepts one null key, and a second put under null
     * overwrites the first. output and config behave the same way.
     */
    public void input(String key, Object val) {
        inputs.put(key, val);
    }

    public void output(String key, Object val) {
        outputs.put(key, val);
    }

    public void config(String key, Object val) {
        configs.put(key, val);
    }

    /**
     * Returns the live map, so a caller's changes appear in the span.
     */
    public Map<String, Object> getInputs() {
        return inputs;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public Map<String, Object> getConfigs() {
        return configs;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
