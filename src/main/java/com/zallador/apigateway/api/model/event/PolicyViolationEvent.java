/*
 * Record of a request that broke a policy, written as type policyViolationEvents into the
 * gateway_{0}_analytics index pattern. It carries the same API, operation, HTTP method,
 * application, consumer address, correlation and session fields as ErrorEvent, and in place of the
 * response and error details holds the name of the violated policy and an alert description. All
 * fields are Strings, and through NON_NULL any left unset are dropped from the JSON.
 */
package com.zallador.apigateway.api.model.event;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.Event;
import com.zallador.apigateway.api.model.annotation.Document;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}_analytics", typeName = "policyViolationEvents")
public class PolicyViolationEvent extends Event {
    private String apiName;
    private String apiVersion;
    private String apiId;
    private String operationName;
    private String httpMethod;
    private String applicationName;
    private String applicationId;
    private String applicationIp;
    /**
     * Kept apart from applicationIp, so the two addresses are recorded separately and either may
     * be missing.
     */
    private String consumerIp;
    /**
     * Shares its name with the field in ErrorEvent and MonitorEvent, so a violation can be matched
     * with those records of the same id.
     */
    private String correlationID;
    private String sessionId;
    /**
     * The only field that names what was broken; together with alertDescription it takes the place
     * of the response code and error fields that ErrorEvent has.
     */
    private String policyName;
    private String alertDescription;
    /**
     * The JSON property name follows the getter, nativeURL, the same as in the other API events;
     * renaming the getter changes the stored key.
     */
    private String nativeURL;

    private static final long serialVersionUID = 1L;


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

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationIp() {
        return applicationIp;
    }

    public void setApplicationIp(String applicationIp) {
        this.applicationIp = applicationIp;
    }

    public String getConsumerIp() {
        return consumerIp;
    }

    public void setConsumerIp(String consumerIp) {
        this.consumerIp = consumerIp;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getAlertDescription() {
        return alertDescription;
    }

    public void setAlertDescription(String alertDescription) {
        this.alertDescription = alertDescription;
    }

    public String getNativeURL() {
        return nativeURL;
    }

    public void setNativeURL(String nativeURL) {
        this.nativeURL = nativeURL;
    }
}
