/*
 * Mutable bean for one metering record: plain getters and setters hold the customer, stage, API
 * identity, period and counts with no validation. Its natural order comes from compareTo, which
 * keys only on apiName and date through the null-safe compare helper, so the other fields play no
 * part in sorting.
 */
package com.zallador.apigateway.cloud.model.metering;

/**
 * Transaction count of one API for one customer, stage and day (or month), stored in the metering index.
 */
public class LicenseMetricsInfo implements Comparable<LicenseMetricsInfo> {

    private String customer;
    private String stage;
    private String apiId;
    private String apiName;
    private String apiVersion;
    private String date;
    private String monthAndYear;
    /**
     * totalCount and creationDate are primitives, so a record whose setters were never called
     * reads 0 for them, not null.
     */
    private long totalCount;
    private long creationDate;

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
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

    /**
     * Orders by API name, then by date (both nulls first).
     */
    @Override
    public int compareTo(LicenseMetricsInfo other) {
        // Two records with the same apiName and date compare as 0 even when customer or stage
        // differ, so a sorted set would keep just one of them.
        int result = compare(apiName, other.apiName);
        return result != 0 ? result : compare(date, other.date);
    }

    /**
     * Non-null strings compare lexicographically: compare(null, "x") is -1, compare("x", null) is
     * 1, and "10" sorts before "9" because '1' comes before '9'.
     */
    private static int compare(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }
}
