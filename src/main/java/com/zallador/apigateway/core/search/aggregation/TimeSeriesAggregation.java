/*
 * Builds an Elasticsearch date histogram over the single field in fields. Its calendar interval
 * comes from the interval enum, and the histogram is named "timeseries" unless a name is set.
 * defaultSearchResultSize is ignored.
 */
package com.zallador.apigateway.core.search.aggregation;

import io.swagger.annotations.ApiModelProperty;

import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;

public class TimeSeriesAggregation extends AbstractAggregation {

    @ApiModelProperty(name="interval", value = "Interval of the time series in aggregation.", allowableValues = "second,minute,hour,day,week,month,quarter,year")
    IntervalType interval;

    static enum IntervalType {
        second, minute, hour, day, week, month, quarter, year
    }

    TimeSeriesAggregation() {
        this.type = AggregationType.TIMESERIES;
    }

    public IntervalType getInterval() {
        return interval;
    }

    public void setInterval(IntervalType interval) {
        this.interval = interval;
    }

    // Converts the interval to the calendar interval notation, e.g. "1d"; month is "1M" to differ from minute
    public String getIntervalTypeAsString() {
        // Takes the first letter of the enum name, so day gives "1d", week "1w", quarter "1q" and
        // minute "1m"; interval must be non-null.
        if(this.interval.equals(IntervalType.month)) {
            return "1M";
        }
        return "1" + this.interval.toString().charAt(0);
    }

    @Override
    public AggregationBuilder getAggregationBuilder(int defaultSearchResultSize) {
        // The interval string from getIntervalTypeAsString is wrapped as a calendar interval, so
        // day buckets follow calendar days.
        DateHistogramInterval interval =  new DateHistogramInterval(this.getIntervalTypeAsString());
        return AggregationBuilders.dateHistogram(this.name != null ? this.name : "timeseries").
                calendarInterval(interval).field(this.fields);
    }
}
