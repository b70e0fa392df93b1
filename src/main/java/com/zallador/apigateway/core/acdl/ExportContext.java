/*
 * Request body for exporting assets: the search criteria inherited from SearchContext plus
 * ACDLGenerator include options, with null fields left out when Jackson serializes it.
 */
package com.zallador.apigateway.core.acdl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.search.SearchContext;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "ExportContext", description = "This defines the request structure to export the specific assets across API Gateway")
public class ExportContext extends SearchContext {

    @ApiModelProperty(name = "includeOptions")
    private ACDLGenerator.IncludeOptions includeOptions;

    /**
     * Initialize attributes inherited from search context
     * 
     * @param searchContext
     */
    public void initialize(SearchContext searchContext)
    {
        // Copies condition, fields, paging (from, size), input, types and the promotion flag from
        // another context. includeOptions is left untouched, so it must be set separately.
        setCondition(searchContext.getCondition());
        setFields(searchContext.getFields());
        setFrom(searchContext.getFrom());
        setInput(searchContext.getInput());
        setSize(searchContext.getSize());
        setTypes(searchContext.getTypes());
        setPromotion(searchContext.isPromotion());
    }

    public void setIncludeOptions(ACDLGenerator.IncludeOptions includeOptions) {
        this.includeOptions = includeOptions;
    }

    public ACDLGenerator.IncludeOptions getIncludeOptions() {
        return includeOptions;
    }

    @Override
    public String toString() {
        // Returns this object as Jackson JSON, or an empty string if serialization throws.
        String body = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            body = mapper.writeValueAsString(this);
        } catch (Exception e) {
         // ignore
        }
        return body;
    }
}
