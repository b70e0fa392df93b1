/*
 * Carries a correlation ID and the time of its transaction as a plain bean that Jackson serializes
 * and Swagger documents. Null properties are left out of the JSON, but creationDate is a primitive
 * long, so it is always written, as 0 when never set.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "CorrelationIDInfo", description = "A correlation ID of a transaction and when the transaction happened")
public class CorrelationIDInfo {
    @ApiModelProperty(value = "Correlation ID of the transaction")
    private String correlationID;

    /**
     * Held as a raw millisecond count; no time zone or date conversion happens in this class.
     */
    @ApiModelProperty(value = "Time of the transaction in milliseconds")
    private long creationDate;

    public String getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }
}
