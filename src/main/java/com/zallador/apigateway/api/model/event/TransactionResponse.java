/*
 * Holds one API's id, name and version together with a transaction count; Jackson writes it
 * without null members.
 */
package com.zallador.apigateway.api.model.event;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TransactionResponse {
    private String apiId;
    private String apiName;
    private String apiVersion;
    /**
     * A primitive, so it defaults to 0 and is always written, while a null id, name or version is
     * omitted.
     */
    private long count;

    /**
     * Number of transactions of one API in a time range.
     */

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

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
