/*
 * Response body returned after acting on an approval request, carrying its id, the resulting
 * status and a server message.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "ApprovalPutResponse", description = "Outcome of approving or rejecting an approval request")
public class ApprovalPutResponse {
    @ApiModelProperty(value = "Id of the approval request")
    private String approvalId;

    /**
     * Status is plain text rather than an enum, so any value the server sets passes through
     * unchanged. Fields left null are dropped from the JSON.
     */
    @ApiModelProperty(value = "Status of the request after the action, e.g. approved or rejected")
    private String status;

    @ApiModelProperty(value = "Message from the server")
    private String message;

    public String getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(String approvalId) {
        this.approvalId = approvalId;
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
