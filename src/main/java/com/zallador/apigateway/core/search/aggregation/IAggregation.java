/*
 * Defines the aggregation entries a SearchContext carries, with one implementation for each "type"
 * value: metrics, timeseries and group. Jackson picks the subclass from that property when reading
 * JSON. Each implementation turns its settings into an Elasticsearch AggregationBuilder through
 * getAggregationBuilder.
 */
package com.zallador.apigateway.core.search.aggregation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;

import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * Properties that are null are left out when serialized. EXISTING_PROPERTY makes Jackson choose
 * the subclass from the "type" value and still pass that value to setType, instead of adding a
 * separate type id.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = MetricsAggregation.class, name = "metrics"),
        @JsonSubTypes.Type(value = TimeSeriesAggregation.class, name = "timeseries"),
        @JsonSubTypes.Type(value = GroupingAggregation.class, name = "group")
})
@ApiModel(value = "IAggregation", description = "This defines the aggregation structure to search across API Gateway")
public interface IAggregation {

    @ApiModelProperty(name="type", value = "Type of the aggregation.", allowableValues = "metrics,timeseries,group")
    String getType();

    void setType(String type);

    @ApiModelProperty(name="fields", value = "Input aggregation fields")
    String getFields();

    void setFields(String fields);

    @ApiModelProperty(name="name", value = "Name of the aggregation in the search aggregation response")
    String getName();

    void setName(String name);

    // The argument is used only by GroupingAggregation, as the terms bucket size; the metrics and
    // time-series builders ignore it.
    AggregationBuilder getAggregationBuilder(int defaultSearchResultSize);

    static boolean isValidType(String type) {
        // Matching is exact and case-sensitive, so "Group" is rejected here even though
        // AggregationType.fromString accepts it.
        if(type != null && Arrays.asList("metrics", "timeseries", "group").contains(type)) {
            return true;
        } else {
            return false;
        }
    }
}
