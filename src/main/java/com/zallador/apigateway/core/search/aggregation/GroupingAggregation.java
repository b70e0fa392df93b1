/*
 * Turns a comma-separated list of fields into a chain of nested Elasticsearch terms aggregations.
 * The first field is the outermost, and each later field sits one level deeper.
 */
package com.zallador.apigateway.core.search.aggregation;

import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;

public class GroupingAggregation extends AbstractAggregation {

    public GroupingAggregation() {
        this.type = AggregationType.GROUP;
    }

    @Override
    public AggregationBuilder getAggregationBuilder(int defaultSearchResultSize) {
        // Requires fields to be non-null. The split does not trim, so "team, status" gives the
        // field name " status" with a leading space.
        String [] fieldsList = this.fields.split(",");
        int length = fieldsList.length;
        // Each terms aggregation is named after its field and returns at most
        // defaultSearchResultSize buckets.
        AggregationBuilder aggregationBuilder = AggregationBuilders.terms(fieldsList[0]).
                field(fieldsList[0]).
                size(defaultSearchResultSize);
        if(length == 1) {
            return aggregationBuilder;
        }
        // Nest the remaining fields from the last one inwards
        AggregationBuilder subAggregationBuilder = null, aggBuilder;
        // For "team,status,region" the loop builds region first, then wraps it in status, leaving
        // status→region, which is attached under team at the end.
        for(int i = length - 1; i > 0 ;i--) {
            aggBuilder = AggregationBuilders.terms(fieldsList[i]).
                    field(fieldsList[i]).
                    size(defaultSearchResultSize);
            subAggregationBuilder = (subAggregationBuilder == null) ? aggBuilder : aggBuilder.subAggregation(subAggregationBuilder);
        }
        return aggregationBuilder.subAggregation(subAggregationBuilder);
    }
}
