/*
 * Carries a request to move a subscription to another plan and package, with an optional comment
 * and requester name for the approval request. Only getters and setters are shown; the fields are
 * package-private, so code in this package can also read and assign them directly.
 */
package com.zallador.apigateway.packages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Unknown JSON keys are ignored instead of failing deserialization, and null fields are left out
 * when the object is written back as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel("SubscriptionUpdateRequest")
public class SubscriptionSwitchRequest {
    /**
     * The Swagger required flag only documents the field; nothing in this class rejects a null
     * value, so callers must check both ids.
     */
    @ApiModelProperty(name = "newPlanId", value = "Plan id to which the subscription needs to be switched", required = true)
    String newPlanId;

    @ApiModelProperty(name = "newPackageId", value = "Package id to which the subscription needs to be switched", required = true)
    String newPackageId;

    @ApiModelProperty(name = "requesterComment", value = "Requester comment to use in the update subscription approval request.")
    String requesterComment;

    /**
     * Stays null when absent; this class applies no default requester name.
     */
    @ApiModelProperty(name = "requesterName", value = "Name of the requester to whom the subscription is requested. This will be used as requester name in update subscription approval request. If not specified the name of the invoking user will be used in approval request")
    String requesterName;

    public String getNewPlanId() {
        return newPlanId;
    }

    public void setNewPlanId(String newPlanId) {
        this.newPlanId = newPlanId;
    }

    public String getNewPackageId() {
        return newPackageId;
    }

    public void setNewPackageId(String newPackageId) {
        this.newPackageId = newPackageId;
    }

    public String getRequesterComment() {
        return requesterComment;
    }

    public void setRequesterComment(String requesterComment) {
        this.requesterComment = requesterComment;
    }

    public String getRequesterName() {
        return requesterName;
    }

    public void setRequesterName(String requesterName) {
        this.requesterName = requesterName;
    }
}
