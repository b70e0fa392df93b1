/*
 * Reports the result of an operation on either a package or a plan: the affected id, a status and
 * a server message. All three are strings and each is omitted from the JSON when null.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "PackagePlanResponse", description = "Outcome of an operation on a package or plan")
public class PackagePlanResponse {
    /**
     * Shared by packages and plans, so the id alone does not say which kind of object it names.
     */
    @ApiModelProperty(value = "Id of the package or plan")
    private String id;

    @ApiModelProperty(value = "Status of the operation")
    private String status;

    @ApiModelProperty(value = "Message from the server")
    private String message;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
