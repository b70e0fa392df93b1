/*
 * Carries the bounds of one range criterion and exposes them as a GatewayQuery.IRange through its
 * three getters. A range is given either by from/to bounds or by a since duration such as "30d".
 * No check here stops both forms from being set at once, and nothing here parses or validates the
 * values.
 */
package com.zallador.apigateway.core.search;

import com.zallador.apigateway.persistence.query.GatewayQuery;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * This class defines structure to search in a particular range.
 *
 */
@ApiModel(value = "SearchRange", description = "A range is request criteria for the search operation applicable for " +
        "the data types like date, datetime and integers. Range can be specified either by providing the 'from' and 'to' field or the 'since' field." +
        "For example to find \n" +
        " 1. Search the transactional events generated in between 2020-04-01 (April 1, 2020) and 2020-05-31 (May 31, 2020), " +
        "we can use " +
        "{\"attributeName\" : \"creationDate\", \"range\" : {\"from\" : \"2020-04-01\", \"to\" : \"2020-05-31\"}}. \n" +
        " 2. Search the transactional events where the request data size in between 1000 and 4000 - " +
        "{\"attributeName\" : \"apiName\", \"range\" : {\"from\" : 1000, \"to\" : 4000}}.")
public class SearchRange implements GatewayQuery.IRange {

    /**
     * Typed as Object so a bound can be a number or a date string; the values are kept exactly as
     * given.
     */
    @ApiModelProperty(name= "from", dataType = "Object", value = "from value is used to set the minimum value in the request criteria " +
            "and it can be integer, date or datetime")
    Object from;

    @ApiModelProperty(name= "to", dataType = "Object", value = "to value is used to set the maximum value in the request criteria " +
            "and it can be integer, date or datetime")
    Object to;

    /**
     * Kept as the raw string, such as "30d"; this class never splits it into an amount and a unit.
     */
    @ApiModelProperty(name= "since", dataType = "string", value = "This field is to search the data for the last few duration in " +
            "units like seconds, minutes, hours, days and weeks. Possible units are [smhdw]", example = "30d")
    String since;

    public void setFrom(Object from) {
        this.from = from;
    }

    public void setTo(Object to) {
        this.to = to;
    }

    public void setSince(String since) {
        this.since = since;
    }

    /**
     * Any argument may be null, for example from and to set with since left null.
     */
    public SearchRange(Object from, Object to, String since) {
        this.from = from;
        this.to = to;
        this.since = since;
    }

    public Object getFrom() {
        return from;
    }

    public Object getTo() {
        return to;
    }

    public String getSince() {
        return since;
    }
}
