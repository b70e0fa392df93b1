/*
 * Stores one daily invocation count per API as a document of type licenseMetrics in the
 * gateway_{0}_license index pattern, keyed by the @Id field id. All accessors are plain reads and
 * writes. NON_NULL drops unset strings from JSON, but totalCount and creationDate are primitives,
 * so they are always written and read back as 0 when never set.
 */
package com.zallador.apigateway.api.model.license;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}_license", typeName = "licenseMetrics")
public class LicenseMetrics implements Serializable {
    /**
     * API id, name and version are stored side by side; none is derived from another here.
     */
    private String apiId;
    private String apiName;
    private String apiVersion;
    /**
     * Both date fields are strings in whatever form the caller supplies; nothing here parses or
     * checks them, or keeps date and monthAndYear consistent.
     */
    private String date;
    private String monthAndYear;
    /**
     * A long counter, 0 when never set.
     */
    private long totalCount;
    /**
     * A long, unlike the text dates above; its unit is not fixed by this class.
     */
    private long creationDate;

    private static final long serialVersionUID = 1L;

    /**
     * Number of invocations of one API on one day, as counted for a transaction based licence.
     */
    @Id
    private String id;
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getMonthAndYear() {
        return monthAndYear;
    }

    public void setMonthAndYear(String monthAndYear) {
        this.monthAndYear = monthAndYear;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }
}
