/*
 * One cached API payload with its cache key and two long timestamps. The Document annotation gives
 * an index name pattern and a type name, and the Id annotation on id marks the document key. Null
 * strings are omitted from JSON.
 */
package com.zallador.apigateway.api.model.serviceresultcache;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "serviceresultcache")
public class ServiceResultCacheData implements Serializable {
    private String apiId;
    private String cacheKey;
    /**
     * The payload is kept as a single unparsed string.
     */
    private String payload;
    /**
     * Both dates are primitive longs, so they read as 0 when never set and are always written.
     * Nothing here checks that expiryDate comes after creationDate.
     */
    private long creationDate;
    private long expiryDate;

    private static final long serialVersionUID = 1L;

    /**
     * A cached service response of an API, kept under its cache key until it expires.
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

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }
}
