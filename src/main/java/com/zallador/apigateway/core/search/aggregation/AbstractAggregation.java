/*
 * Holds the state every aggregation kind shares: its type, a fields string and a response name.
 * Subclasses supply getAggregationBuilder and set the type in their constructors. The type can be
 * set from its JSON string or from the enum directly.
 */
package com.zallador.apigateway.core.search.aggregation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

public abstract class AbstractAggregation implements IAggregation {

    @ApiModelProperty(name="type", value = "Type of the aggregation.", allowableValues = "metrics,timeseries,group")
    protected AggregationType type;

    @ApiModelProperty(name="fields", value = "Input aggregation fields")
    protected String fields;

    @ApiModelProperty(name="name", value = "Name of the aggregation in the search aggregation response")
    protected String name;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
         this.name = name;
    }

    @Override
    public String getFields() {
        return fields;
    }

    @Override
    public void setFields(String fields) {
        this.fields = fields;
    }

    /**
     * The JSON "type" string goes through AggregationType.fromString, so "Metrics" is accepted but
     * an unknown value throws IllegalArgumentException.
     */
    @Override
    @JsonProperty("type")
    public void setType(String type) {
        this.type = AggregationType.fromString(type);
    }


    @JsonIgnore
    public void setType(AggregationType type) {
        this.type = type;
    }

    /**
     * Relies on type being set; each subclass shown here sets it in its constructor.
     */
    @Override
    public String getType() {
        return type.toString();
    }
}
