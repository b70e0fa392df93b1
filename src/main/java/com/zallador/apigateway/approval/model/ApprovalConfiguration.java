/*
 * Holds the approval settings for one event type: whether approval is required, who approves (a
 * named group or the asset's team approvers), the approval mode, whether a requester who is also
 * an approver is approved at once, and three mail templates. Instances are stored as
 * approvalconfiguration documents. getApprovalConfigurationCopy gives a deep copy, and accept
 * hands the object to a visitor. Every field is a plain mutable bean property with no validation.
 */
package com.zallador.apigateway.approval.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Null fields are left out of the JSON, so an unset email configuration or mode is absent rather
 * than written as null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "approvalconfiguration")
@ApiModel(value = "ApprovalConfiguration", description = "This model contains details about an ApprovalConfiguration in API Gateway")
public class ApprovalConfiguration implements Serializable, Cloneable, ModelAcceptVisitor<ModelVisitor> {

    /**
     * Fixed serialization version; changing the fields without changing it can break reading
     * instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds the literal "approvalConfig". The constant's name ends in a lowercase l, so references
     * must spell it exactly as written.
     */
    public static final String APPROVAl_CONFIG = "approvalConfig";

    @Id
    @ApiModelProperty(value = "Unique identifier of a Approval Configuration. Any of 'createApplication', 'updateApplication', 'registerApplication', 'subscribePackage' and 'changeOwner'", name = "id")
    private String id;

    @ApiModelProperty(name = "eventType", value = "Event Type: Any of 'createApplication', 'updateApplication', 'registerApplication', 'subscribePackage' and 'changeOwner'")
    private String eventType;

    /**
     * This is a primitive, so it defaults to false and is always written to JSON. NON_NULL on the
     * class drops only null references, never a false value.
     */
    @ApiModelProperty(name = "isEnabled", value = "true/false. true value enforces approvals for the mentioned eventtype")
    private boolean isEnabled;

    /**
     * Per the model text, this group supplies the approvers unless teamApprovers is true. Nothing
     * in this class checks that the two settings agree.
     */
    @ApiModelProperty(name = "approversGroupId", value = "Approvers Accessprofile Identifier. Whoever belongs to the selected team will be considered as Approvers")
    private String approversGroupId;

    /**
     * The setter accepts any string. The one documented value is not enforced here.
     */
    @ApiModelProperty(name = "approvalMode", value = "Only possible value is anyone. This implies that, any one user associated with the approvers team can approve or reject the requests. The requester need not wait for the approval of each approver in the approvers group.")
    private String approvalMode;

    /**
     * Like isEnabled, teamApprovers and autoApproval are primitives that default to false. Their
     * is-getters give the JSON names teamApprovers and autoApproval.
     */
    @ApiModelProperty(name = "teamApprovers", value = "true/false. true value takes the approvers from the teams of the asset in the request (their team approvers, and the team admins where the team includes them) instead of the approvers team")
    private boolean teamApprovers;

    @ApiModelProperty(name = "autoApproval", value = "true/false. true value approves a request at once when its requester is one of its approvers")
    private boolean autoApproval;

    @ApiModelProperty(name = "approvedEmailConfiguration", value = "Configure Approved email template content. Configured Content would be sent to Requester once the approval request has been approved.")
    private EmailConfiguration approvedEmailConfiguration;

    @ApiModelProperty(name = "rejectedEmailConfiguration", value = "Configure Rejected email template content. Configured Content would be sent to Requester once the approval request has been approved.")
    private EmailConfiguration rejectedEmailConfiguration;

    @ApiModelProperty(name = "initiateApprovalRequestEmailConfiguration", value = "Configure Initiate request email template content. Configured Content would be sent to Approvers when the approval request has been generated.")
    private EmailConfiguration initiateApprovalRequestEmailConfiguration;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * Named getIsEnabled so bean-based JSON mapping exposes the property as "isEnabled"; renaming
     * it to isEnabled() would turn the property into "enabled".
     */
    public boolean getIsEnabled() {
        return isEnabled;
    }

    /**
     * Paired with getIsEnabled, so reading and writing both use the property name isEnabled.
     */
    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getApproversGroupId() {
        return approversGroupId;
    }

    public void setApproversGroupId(String approversGroupId) {
        this.approversGroupId = approversGroupId;
    }

    public String getApprovalMode() {
        return approvalMode;
    }

    public void setApprovalMode(String approvalMode) {
        this.approvalMode = approvalMode;
    }

    public boolean isTeamApprovers() {
        return teamApprovers;
    }

    public void setTeamApprovers(boolean teamApprovers) {
        this.teamApprovers = teamApprovers;
    }

    public boolean isAutoApproval() {
        return autoApproval;
    }

    public void setAutoApproval(boolean autoApproval) {
        this.autoApproval = autoApproval;
    }

    public EmailConfiguration getApprovedEmailConfiguration() {
        return approvedEmailConfiguration;
    }

    /**
     * The setters store the reference they are given, so later edits to a passed template show
     * through here. Only getApprovalConfigurationCopy gives a configuration whose templates can be
     * changed independently.
     */
    public void setApprovedEmailConfiguration(EmailConfiguration approvedEmailConfiguration) {
        this.approvedEmailConfiguration = approvedEmailConfiguration;
    }

    public EmailConfiguration getRejectedEmailConfiguration() {
        return rejectedEmailConfiguration;
    }

    public void setRejectedEmailConfiguration(EmailConfiguration rejectedEmailConfiguration) {
        this.rejectedEmailConfiguration = rejectedEmailConfiguration;
    }

    public EmailConfiguration getInitiateApprovalRequestEmailConfiguration() {
        return initiateApprovalRequestEmailConfiguration;
    }

    public void setInitiateApprovalRequestEmailConfiguration(
            EmailConfiguration initiateApprovalRequestEmailConfiguration) {
        this.initiateApprovalRequestEmailConfiguration = initiateApprovalRequestEmailConfiguration;
    }

    /**
     * Ignored by JSON so this copy method is not serialized as an "approvalConfigurationCopy"
     * property.
     */
    @JsonIgnore
    public ApprovalConfiguration getApprovalConfigurationCopy() throws CloneNotSupportedException {
        // super.clone shares the strings and copies the flag, which is enough since strings are
        // immutable; the email configurations get their own copies below so edits to the copy
        // never reach the original.
        ApprovalConfiguration approvalConfiguration = (ApprovalConfiguration) super.clone();
        // An email configuration that was never set stays null in the copy.
        approvalConfiguration.approvedEmailConfiguration = this.approvedEmailConfiguration == null ? null : this.approvedEmailConfiguration.getCopy();
        // Each getCopy is a shallow clone of an EmailConfiguration. Its fields are all String or
        // Boolean, so one level of copying fully separates the copy from the original.
        approvalConfiguration.rejectedEmailConfiguration = this.rejectedEmailConfiguration == null ? null : this.rejectedEmailConfiguration.getCopy();
        approvalConfiguration.initiateApprovalRequestEmailConfiguration = this.initiateApprovalRequestEmailConfiguration == null ? null : this.initiateApprovalRequestEmailConfiguration.getCopy();
        // The class implements Cloneable, so super.clone does not throw here despite the declared
        // CloneNotSupportedException. The same holds for EmailConfiguration.getCopy.
        return approvalConfiguration;
    }

    @Override
    public void accept(ModelVisitor visitor) throws Exception {
        // Overload resolution picks the visitor's visit method from the static type
        // ApprovalConfiguration. Any exception the visitor throws propagates to the caller.
        visitor.visit(this);

    }
}
