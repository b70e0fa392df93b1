/*
 * Models the reply to a master password update: a server message and a count of updated passwords.
 * It is a Jackson and Swagger bean that leaves null fields out of the JSON.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "MasterPasswordUpdateResponse", description = "Describes the response when the master password is updated")
public class MasterPasswordUpdateResponse {
    @ApiModelProperty(value = "The response message from the server")
    private String message;

    /**
     * The count is carried as a string, not a number, so the JSON shows it quoted.
     */
    @ApiModelProperty(value = "The number of passwords that are updated")
    private String handleCount;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getHandleCount() {
        return handleCount;
    }

    public void setHandleCount(String handleCount) {
        this.handleCount = handleCount;
    }
}
