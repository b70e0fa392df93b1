/*
 * Persists one API's usage for a year as a document of type apiUsageDetails in the
 * gateway_{0}_license index pattern, keyed by id. JSON reading and writing go entirely through the
 * named custom serializer and deserializer, not Jackson's default field mapping. setMap replaces
 * null with an empty HashMap, so getMap cannot return null.
 */
package com.zallador.apigateway.api.model.license;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonSerialize(using = APIusageDetailsSerializer.class)
@JsonDeserialize(using = APIUsageDetailsDeserializer.class)
@Document(indexName = "gateway_{0}_license", typeName = "apiUsageDetails")
public class APIUsageDetails implements Serializable {
    private String apiName;
    private String year;
    /**
     * A long, unlike year, which is text; 0 when unset.
     */
    private long yearAndMonth;

    private static final long serialVersionUID = 1L;

    /**
     * Usage of one API over one year: the count of each month, keyed by the month's enum name
     * ("JANUARY"...); the JSON form uses short lower-case keys ("jan"...), see the (de)serializer.
     */
    @Id
    private String id;
    /**
     * Starts as an empty HashMap so entries can be added without a null check; getMap hands out
     * this same map, so edits through it change this object.
     */
    private Map<String, String> map = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        // Keeps the caller's map itself rather than a copy; only null is swapped for a fresh empty
        // map.
        this.map = map == null ? new HashMap<>() : map;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public long getYearAndMonth() {
        return yearAndMonth;
    }

    public void setYearAndMonth(long yearAndMonth) {
        this.yearAndMonth = yearAndMonth;
    }
}
