/*
 * Holds one search request: the types to search, the input criteria and the condition joining
 * them, the fields to return, paging, sorting, team and deployment filters, aggregations and three
 * internal flags. The setters normalize input, so a negative from becomes 0, a non-positive size
 * becomes -1, and a null or unknown sort order becomes ASC. Array properties are copied on every
 * get and set, so callers never share the internal arrays. The count, aggregation and promotion
 * flags carry @JsonIgnore on their accessors, which keeps them out of Jackson binding, so only
 * code calling the setters can change them.
 */
package com.zallador.apigateway.core.search;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.apigateway.core.search.aggregation.IAggregation;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/***
 * A single request structure to represent all the necessary details required to search, filter, aggregate and sort the results.
 *
 */
@ApiModel(value = "SearchContext", description = "This defines the request structure to search across API Gateway")
public class SearchContext {

    //List of types that can be searched.
    @ApiModelProperty(value = "List of allowed types that can be searched across API Gateway.",
            name = "types", required = true, dataType = "com.zallador.apigateway.core.search.impl.SearchFactory$TYPES")
    private SearchFactory.TYPES[] types;

    //All search input criteria
    @ApiModelProperty(name= "scope", dataType = "com.zallador.apigateway.core.search.SearchField")
    private SearchField[] input;

    //Condition applicable between input criteria.
    @ApiModelProperty(value = "Condition between scope specified. The value can be either 'and' or 'or'", name = "condition",
            dataType = "string", allowableValues = "and,or")
    private String condition;

    //All the output fields.
    @ApiModelProperty(value = "List of fields to be fetched for the specified types.", name = "responseFields")
    private String[] fields;

    //Pagination from where the response should start.
    @ApiModelProperty("The starting index of the record to be fetched. Default value is 0 which fetches from the start. " +
            "The index is applied to each type separately. " +
            "For each type the first n records are skipped as specified in from field. " +
            "If the value specified is less than zero then the default value is taken for fetching records")
    private int from;

    //Maximum size to return.
    @ApiModelProperty("Number of records to be fetched. Default value is -1, which fetches all the records. " +
            "The size is applied to each type separately. " +
            "Each type has the records less than or equal to the size specified. " +
            "If the value specified is less than zero then the default value is taken for fetching records")
    private int size;

    // Sorting by a Field specified
    @ApiModelProperty("Field name on which the sorting needs to be applied.")
    private String sortByField;

    // Sort order for the result, asc by default
    @ApiModelProperty("Sort order for the records")
    private GatewayQuery.GatewaySortOrder sortOrder;

    //filters on the Api's based on the team names.
    @ApiModelProperty("This filter is used to specify list teams to apply on the search results.")
    private List<String> teamFilter;

    //filters on the Api's based on the preference settings for the deployment.
    @ApiModelProperty("This filter is used for deployment types.")
    private String deploymentFilter;

    /**
     * Set only through setCount; stays false for any request built from JSON.
     */
    private boolean count;

    /**
     * Read by isAggregation but written by setIsAggregations, so the names of the getter and
     * setter do not match.
     */
    private boolean aggregation;

    /**
     * Starts false and changes only through setPromotion.
     */
    private boolean isPromotion = false;

    //List of aggregations to be computed
    @ApiModelProperty(name= "aggregations", dataType = "com.zallador.apigateway.core.search.aggregation.IAggregation")
    List<IAggregation> aggregations;


    /**
     * Hidden from JSON so a client cannot ask for a count-only response directly.
     */
    @JsonIgnore
    public boolean isCount() {
        return count;
    }

    @JsonIgnore
    public boolean isAggregation() {
        return aggregation;
    }

    public String[] getFields() {
        // Returns a copy, so changing the returned array does not change the request; null stays
        // null.
        return fields == null ? null : Arrays.copyOf(fields, fields.length);
    }

    public int getFrom() {
        return from;
    }

    public int getSize() {
        return size;
    }

    /**
     * Creates the list lazily on the first call, so getAggregations returns null until an
     * aggregation is added here or bound from JSON.
     */
    public void addAggregation(IAggregation iAggregation) {
        if(aggregations == null) {
            aggregations = new ArrayList<>();
        }
        aggregations.add(iAggregation);
    }

    /**
     * Returns the live list rather than a copy, unlike the array getters.
     */
    public List<IAggregation> getAggregations() {
        return aggregations;
    }

    public void setFields(String[] fields) {
        this.fields = fields == null ? null : Arrays.copyOf(fields, fields.length);
    }

    public String getCondition() {
        return condition;
    }

    public String getSortByField() {
        return sortByField;
    }

    /**
     * Returns null if setSortOrder was never called, because the field has no initializer.
     */
    public GatewayQuery.GatewaySortOrder getSortOrder() {
        return sortOrder;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public SearchFactory.TYPES[] getTypes() {
        return types == null ? null : Arrays.copyOf(types, types.length);
    }

    /**
     * A negative value falls back to DEFAULT_FROM, so -5 becomes 0, while 0 and 3 are kept as
     * given.
     */
    public void setFrom(int from) {
        if (from < 0) {
            this.from = ISearcher.DEFAULT_FROM;
        } else {
            this.from = from;
        }
    }

    /**
     * Zero is also mapped to DEFAULT_SIZE, so 0 and -2 both become -1, which is read as "all
     * records", while 10 stays 10.
     */
    public void setSize(int size) {
        if (size <= 0) {
            this.size = ISearcher.DEFAULT_SIZE;
        } else {
            this.size = size;
        }
    }

    public void setTypes(SearchFactory.TYPES[] types) {
        this.types =  types == null ? null : Arrays.copyOf(types, types.length);
    }

    public SearchField[] getInput() {
        return input == null ? null : Arrays.copyOf(input, input.length);
    }

    public void setInput(SearchField[] input) {
        this.input =  input == null ? null : Arrays.copyOf(input, input.length);
    }

    public void setSortByField(String sortByField) {
        this.sortByField = sortByField;
    }

    /**
     * Takes a String, not the enum, so the JSON value is matched case-insensitively by
     * upper-casing it before valueOf. A value that names an enum constant, such as "asc", becomes
     * that constant; null or any name valueOf rejects falls back to ASC instead of failing the
     * request.
     */
    public void setSortOrder(String sortOrder) {
        if (sortOrder == null) {
            this.sortOrder = GatewayQuery.GatewaySortOrder.ASC;
            return;
        }
        try {
            this.sortOrder = GatewayQuery.GatewaySortOrder.valueOf(sortOrder.toUpperCase());
        } catch (IllegalArgumentException ex) {
            this.sortOrder = GatewayQuery.GatewaySortOrder.ASC;
        }
    }

    public List<String> getTeamFilter() {
        return teamFilter;
    }

    /**
     * Stores the caller's list as is, unlike the array setters, so later changes to that list show
     * up here.
     */
    public void setTeamFilter(List<String> teamFilter) {
        this.teamFilter = teamFilter;
    }

    public String getDeploymentFilter() {
        return deploymentFilter;
    }

    public void setDeploymentFilter(String deploymentFilter) {
        this.deploymentFilter = deploymentFilter;
    }

    @JsonIgnore
    public void setCount(boolean count) {
        this.count = count;
    }

    /**
     * Writes the aggregation field read by isAggregation; it is hidden from JSON, so the flag is
     * never taken from request bodies.
     */
    @JsonIgnore
    public void setIsAggregations(boolean isAggregations) {
        this.aggregation = isAggregations;
    }

    @JsonIgnore
    public void setPromotion(boolean promotion) {
        isPromotion = promotion;
    }

    @JsonIgnore
    public boolean isPromotion() {
        return isPromotion;
    }
}
