/*
 * Builds a single Elasticsearch avg, min, max or sum aggregation over the field named in fields.
 * metricsType chooses which one. The response name defaults to the metric type's name when no name
 * is set.
 */
package com.zallador.apigateway.core.search.aggregation;

import io.swagger.annotations.ApiModelProperty;

import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;

public class MetricsAggregation extends AbstractAggregation {

    @ApiModelProperty(name="metricsType", value = "Type of the metrics aggregation.", allowableValues = "avg,min,max,sum")
    MetricsType metricsType;

    @Override
    public AggregationBuilder getAggregationBuilder(int defaultSearchResultSize) {
        // An unnamed avg aggregation gets the name "avg".
        String aggName = (this.name != null) ? this.name: this.metricsType.toString();
        if(MetricsType.avg.equals(this.metricsType)) {
            return AggregationBuilders.avg(aggName).field(this.fields);
        } else if(MetricsType.min.equals(this.metricsType)) {
            return AggregationBuilders.min(aggName).field(this.fields);
        } else if(MetricsType.max.equals(this.metricsType)) {
            return AggregationBuilders.max(aggName).field(this.fields);
        } else if(MetricsType.sum.equals(this.metricsType)) {
            return AggregationBuilders.sum(aggName).field(this.fields);
        }
        // All four enum values are handled above, so this is reached only when metricsType is null
        // and a name was set.
        return null;
    }

    public static enum MetricsType {
        avg, min, max, sum
    }

    public MetricsAggregation() {
        // Goes through the String setter, so "metrics" passes AggregationType.fromString.
        this.setType(AggregationType.METRICS.toString());
    }

    public MetricsType getMetricsType() {
        return metricsType;
    }

    public void setMetricsType(MetricsType metricsType) {
        this.metricsType = metricsType;
    }

}
