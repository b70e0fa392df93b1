/*
 * Describes, for Swagger documentation, the settings a destination takes: one String field for
 * each event or audit-log category that can be published, plus a metrics publishing interval. Each
 * field has a plain getter and setter with no checks or conversion, so whatever text a caller sets
 * is exactly what a later getter returns. No field has an initializer, so each stays null until
 * its setter is called.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * The description here and each field's ApiModelProperty value are text for the generated API
 * documentation; they do not affect how values are stored or read.
 */
@ApiModel(value = "Destination", description = "This defines the configurations required for the destination.")
public class Destination {

    /**
     * Held as a String rather than a boolean, so a flag keeps exactly the text it was given; this
     * class attaches no meaning to values such as true or false and never parses them.
     */
    @ApiModelProperty(value = "Flag to enable publish of the error events. Occurs each time an API invocation results in an error.")
    private String sendErrorEvent;

    @ApiModelProperty(value = "Flag to enable publish of the life cycle events. Occurs each time API Gateway is started or shut down.")
    private String sendLifecycleEvent;

    @ApiModelProperty(value = "Flag to enable publish of the policy violations events. Occurs each time an API invocation violates the policy enforcement that was set for the API.")
    private String sendPolicyViolationEvent;

    @ApiModelProperty(value = "Flag to enable publish of the performance metrics. The performance data provides information on average response time, total request count, fault count, and so on.")
    private String sendPerformanceMetrics;

    /**
     * The range of 1 through 60 and the 60-minute default exist only in the annotation text; the
     * field starts as null and its setter stores any string, including empty, non-numeric or
     * out-of-range text such as "0" or "90".
     */
    @ApiModelProperty(value = "The interval at which the metrics will be published to the destination. Enter a value from 1 through 60. The default is 60 minutes.")
    private String metricsPublishInterval;

    /**
     * The audit-log flags from here down to the alias flag follow one pattern: each names one
     * category of operations and holds its flag as unparsed text, independent of every other
     * field.
     */
    @ApiModelProperty(value = "Flag to enable publish of the package management audit logs. Occurs each time a package create/update/delete operation performed.")
    private String sendAuditlogPackageManagementEvent;

    @ApiModelProperty(value = "Flag to enable publish of the policy management audit logs. Occurs each time a policy create/update/delete operation performed.")
    private String sendAuditlogPolicyManagementEvent;

    @ApiModelProperty(value = "Flag to enable publish of the analytics management audit logs. Occurs each time an analytics data purge operation performed.")
    private String sendAuditlogRuntimeDataManagementEvent;

    @ApiModelProperty(value = "Flag to enable publish of the plan management audit logs. Occurs each time a plan create/update/delete operation performed.")
    private String sendAuditlogPlanManagementEvent;

    @ApiModelProperty(value = "Flag to enable publish of the approval management audit logs. Occurs each time an approval request create/update/delete operation performed.")
    private String sendAuditlogApprovalManagementEvent;

    @ApiModelProperty(value = "Flag to enable publish of the user management audit logs. Occurs each time an user create/update/delete operation performed.")
    private String sendAuditlogUserManagementEvent;

    @ApiModelProperty(value = "Flag to enable publish of the application management audit logs. Occurs each time an application create/update/delete operation performed.")
    private String sendAuditlogApplicationManagementEvent;

    @ApiModelProperty(value = "Flag to enable publish of the group management audit logs. Occurs each time a group create/update/delete operation performed.")
    private String sendAuditlogGroupManagementEvent;

    @ApiModelProperty(value = "Flag to enable publish of the access profile management audit logs. Occurs each time an access profile create/update/delete operation performed.")
    private String sendAuditlogAccessProfileManagementEvent;

    @ApiModelProperty(value = "Flag to enable publish of the promotion management audit logs. Occurs each time a promotion create/update/delete operation performed.")
    private String sendAuditlogPromotionManagementEvent;

    @ApiModelProperty(value = "Flag to enable publish of the api management audit logs. Occurs each time an api create/update/delete operation performed.")
    private String sendAuditlogAPIManagementEvent;

    /**
     * Declared last, yet its accessors come first below; the order of accessors has no effect on
     * behaviour.
     */
    @ApiModelProperty(value = "Flag to enable publish of the alias management audit logs. Occurs each time an alias create/update/delete operation performed.")
    private String sendAuditlogAliasManagementEvent;

    /**
     * Returns null until setSendAuditlogAliasManagementEvent has been called, since the field has
     * no initializer.
     */
    public String getSendAuditlogAliasManagementEvent() {
        return sendAuditlogAliasManagementEvent;
    }

    /**
     * Overwrites any earlier value without checks; passing null puts the field back into its unset
     * state.
     */
    public void setSendAuditlogAliasManagementEvent(String sendAuditlogAliasManagementEvent) {
        this.sendAuditlogAliasManagementEvent = sendAuditlogAliasManagementEvent;
    }

    public String getSendAuditlogPackageManagementEvent() {
        return sendAuditlogPackageManagementEvent;
    }

    /**
     * Like every setter in this class, stores the given reference directly and returns nothing, so
     * setter calls cannot be chained.
     */
    public void setSendAuditlogPackageManagementEvent(String sendAuditlogPackageManagementEvent) {
        this.sendAuditlogPackageManagementEvent = sendAuditlogPackageManagementEvent;
    }

    public String getSendAuditlogPolicyManagementEvent() {
        return sendAuditlogPolicyManagementEvent;
    }

    public void setSendAuditlogPolicyManagementEvent(String sendAuditlogPolicyManagementEvent) {
        this.sendAuditlogPolicyManagementEvent = sendAuditlogPolicyManagementEvent;
    }

    public String getSendAuditlogRuntimeDataManagementEvent() {
        return sendAuditlogRuntimeDataManagementEvent;
    }

    public void setSendAuditlogRuntimeDataManagementEvent(String sendAuditlogRuntimeDataManagementEvent) {
        this.sendAuditlogRuntimeDataManagementEvent = sendAuditlogRuntimeDataManagementEvent;
    }

    public String getSendAuditlogPlanManagementEvent() {
        return sendAuditlogPlanManagementEvent;
    }

    public void setSendAuditlogPlanManagementEvent(String sendAuditlogPlanManagementEvent) {
        this.sendAuditlogPlanManagementEvent = sendAuditlogPlanManagementEvent;
    }

    public String getSendAuditlogApprovalManagementEvent() {
        return sendAuditlogApprovalManagementEvent;
    }

    public void setSendAuditlogApprovalManagementEvent(String sendAuditlogApprovalManagementEvent) {
        this.sendAuditlogApprovalManagementEvent = sendAuditlogApprovalManagementEvent;
    }

    public String getSendAuditlogUserManagementEvent() {
        return sendAuditlogUserManagementEvent;
    }

    public void setSendAuditlogUserManagementEvent(String sendAuditlogUserManagementEvent) {
        this.sendAuditlogUserManagementEvent = sendAuditlogUserManagementEvent;
    }

    public String getSendAuditlogApplicationManagementEvent() {
        return sendAuditlogApplicationManagementEvent;
    }

    public void setSendAuditlogApplicationManagementEvent(String sendAuditlogApplicationManagementEvent) {
        this.sendAuditlogApplicationManagementEvent = sendAuditlogApplicationManagementEvent;
    }

    public String getSendAuditlogGroupManagementEvent() {
        return sendAuditlogGroupManagementEvent;
    }

    public void setSendAuditlogGroupManagementEvent(String sendAuditlogGroupManagementEvent) {
        this.sendAuditlogGroupManagementEvent = sendAuditlogGroupManagementEvent;
    }

    public String getSendAuditlogAccessProfileManagementEvent() {
        return sendAuditlogAccessProfileManagementEvent;
    }

    public void setSendAuditlogAccessProfileManagementEvent(String sendAuditlogAccessProfileManagementEvent) {
        this.sendAuditlogAccessProfileManagementEvent = sendAuditlogAccessProfileManagementEvent;
    }

    public String getSendAuditlogPromotionManagementEvent() {
        return sendAuditlogPromotionManagementEvent;
    }

    public void setSendAuditlogPromotionManagementEvent(String sendAuditlogPromotionManagementEvent) {
        this.sendAuditlogPromotionManagementEvent = sendAuditlogPromotionManagementEvent;
    }

    /**
     * The accessor names keep the uppercase API of the field name sendAuditlogAPIManagementEvent;
     * under JavaBeans naming the property name is derived from these accessor names.
     */
    public String getSendAuditlogAPIManagementEvent() {
        return sendAuditlogAPIManagementEvent;
    }

    public void setSendAuditlogAPIManagementEvent(String sendAuditlogAPIManagementEvent) {
        this.sendAuditlogAPIManagementEvent = sendAuditlogAPIManagementEvent;
    }

    /**
     * From here on come the accessors of the non-audit flags and the interval, in the order their
     * fields are declared.
     */
    public String getSendErrorEvent() {
        return sendErrorEvent;
    }

    /**
     * Setting the error-event flag has no effect on any other field; the class holds no rule
     * linking one flag to another.
     */
    public void setSendErrorEvent(String sendErrorEvent) {
        this.sendErrorEvent = sendErrorEvent;
    }

    public String getSendLifecycleEvent() {
        return sendLifecycleEvent;
    }

    public void setSendLifecycleEvent(String sendLifecycleEvent) {
        this.sendLifecycleEvent = sendLifecycleEvent;
    }

    public String getSendPolicyViolationEvent() {
        return sendPolicyViolationEvent;
    }

    public void setSendPolicyViolationEvent(String sendPolicyViolationEvent) {
        this.sendPolicyViolationEvent = sendPolicyViolationEvent;
    }

    /**
     * Returns only the performance-metrics flag; the interval that governs publishing is read
     * separately through getMetricsPublishInterval.
     */
    public String getSendPerformanceMetrics() {
        return sendPerformanceMetrics;
    }

    public void setSendPerformanceMetrics(String sendPerformanceMetrics) {
        this.sendPerformanceMetrics = sendPerformanceMetrics;
    }

    /**
     * Returns the raw text as stored, which is null when never set rather than the 60-minute
     * default the annotation mentions.
     */
    public String getMetricsPublishInterval() {
        return metricsPublishInterval;
    }

    /**
     * Stores the interval text as given; any caller that needs minutes must parse it and handle
     * null or non-numeric text itself.
     */
    public void setMetricsPublishInterval(String metricsPublishInterval) {
        this.metricsPublishInterval = metricsPublishInterval;
    }
}
