/*
 * Models the reply sent when the master password expiry interval is set. It holds a server message
 * plus the interval echoed back, both as strings, and either is left out of the JSON when null.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "MasterPasswordExpiryIntervalResponse", description = "Describes the response when the master password expiry interval is set")
public class MasterPasswordExpiryIntervalResponse {
    @ApiModelProperty(value = "The response message from the server")
    private String message;

    /**
     * Held as a string, so a day count such as 90 arrives as text and must be parsed before any
     * arithmetic.
     */
    @ApiModelProperty(value = "The expiry interval of the master password, in days")
    private String expireInterval;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getExpireInterval() {
        return expireInterval;
    }

    public void setExpireInterval(String expireInterval) {
        this.expireInterval = expireInterval;
    }
}
