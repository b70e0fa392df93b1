/*
 * Pairs one field key with either a keyword value or a SearchRange to form a single search
 * criterion. A key may start with the case-sensitive prefix "OR:". isOrTokenKey detects that
 * prefix and getRawFieldKey strips it, while getFieldKey always returns the key as stored.
 */
package com.zallador.apigateway.core.search;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * a simple key value pair structure
 *
 */
@ApiModel(value = "SearchField", description = "A scope is filtering criteria for the list of types specified in search.It is a key/value pair. key is the field name on which the search is being done and value  contains the search string to be searched on the field specified.To get the field name for a type, user needs to access the corresponding API Gateway REST service to know about the fields available for a particular type. ")
public class SearchField {
    /**
     * Compared with startsWith, so "or:name" does not count as prefixed.
     */
    private static final String OR_TOKEN = "OR:";
    @ApiModelProperty(name = "attributeName", dataType = "string", value = "Field name to be searched for the list of types specified",
    notes = "If the search is across multiple types make sure that the field exists on that type")
    private String fieldKey;

    @ApiModelProperty(name = "keyword", dataType = "string", value = "Value of the corresponding field to be matched. User can use regular expression to specify the multiple values for single attributeName. For example " +
            " to find \n 1. apiDescription contains \"weather\" or equals \"country\" , we can use " +
            "{\"attributeName\" : \"apiDescription\", \"keyword\" : \".*weather.*|country\"}. \n " +
            "2. apiName starts with weather - {\"attributeName\" : \"apiName\", \"keyword\" : \"weather.*\"}. \n " +
            "3. api type is REST or SOAP - {\"attributeName\" : \"type\", \"keyword\" : \"REST|SOAP\"}.")
    private String fieldValue;

    @ApiModelProperty(name= "range", dataType = "com.zallador.apigateway.core.search.SearchRange")
    private SearchRange range;

    /**
     * The no-argument constructor leaves every field null so they can be filled later through the
     * setters.
     */
    public SearchField() {
    }

    public SearchField(String fieldKey, String fieldValue) {
        this.fieldKey = fieldKey;
        this.fieldValue = fieldValue;
    }

    public SearchField(String fieldKey, String fieldValue, SearchRange range) {
        this.fieldKey = fieldKey;
        this.fieldValue = fieldValue;
        this.range = range;
    }

    public SearchRange getRange() {
        return range;
    }

    public void setRange(SearchRange range) {
        this.range = range;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    /**
     * A null key gives false rather than throwing.
     */
    public boolean isOrTokenKey() {
        return this.fieldKey != null && this.fieldKey.startsWith(OR_TOKEN);
    }
    /**
     * For "OR:apiName" this returns "apiName"; "apiName" comes back unchanged, and a null key
     * returns null.
     */
    public String getRawFieldKey() {
        if(isOrTokenKey()) {
            return getFieldKey().substring(OR_TOKEN.length());
        }
        return getFieldKey();
    }
}
