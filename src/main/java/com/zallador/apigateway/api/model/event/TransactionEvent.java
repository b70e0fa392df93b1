/*
 * Records one call through the gateway as a mutable bean: the API and operation called, the
 * calling application and its address, the package and plan, how the call ended, its payloads,
 * sizes and timings, and free-form custom fields plus a list of external call records. It extends
 * Event and adds only fields with plain getters and setters, so no method here checks or derives a
 * value. Jackson writes it with null members left out. The @Document annotation names an analytics
 * index pattern and a type for it.
 */
package com.zallador.apigateway.api.model.event;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.Event;
import com.zallador.apigateway.api.model.annotation.Document;
import java.util.List;
import java.util.Map;

/**
 * Only reference fields can be null and dropped from the JSON. The long and boolean fields are
 * always written, so an unset totalTime appears as 0 and an unset callbackRequest as false, the
 * same as a measured zero or an explicit false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}_analytics", typeName = "transactionalEvents")
public class TransactionEvent extends Event {
    private String apiName;
    private String apiVersion;
    private String apiId;
    private String operationName;
    private String httpMethod;
    private String applicationName;
    private String applicationId;
    private String applicationIp;
    private String consumerIp;
    private String packageName;
    private String packageId;
    private String planName;
    private String planId;
    /**
     * status and responseCode are free strings; nothing here ties them to each other or checks
     * their format.
     */
    private String status;
    private String responseCode;
    /**
     * Payloads are kept whole as strings with no trimming or size limit here, so a large body
     * makes the serialized event just as large.
     */
    private String reqPayload;
    private String resPayload;
    /**
     * No check relates these numbers: providerTime is not held at or below totalTime, and negative
     * values are stored as given.
     */
    private long totalDataSize;
    private long totalTime;
    private long providerTime;
    /**
     * JSON names come from the getters, so the mixed ID and Id casing is kept exactly as written;
     * renaming a getter renames the stored property.
     */
    private String serverID;
    private String nativeURL;
    private String nativeHttpMethod;
    private String correlationID;
    private String sessionId;
    private String errorOrigin;
    private String cachedResponse;
    /**
     * The getter is isCallbackRequest, which Jackson maps to the property callbackRequest.
     */
    private boolean callbackRequest;
    /**
     * A null map is left out of the JSON, while an empty map is written as an empty object.
     */
    private Map<String, String> customFields;
    private List<ExternalCallData> externalCalls;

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

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getReqPayload() {
        return reqPayload;
    }

    public void setReqPayload(String reqPayload) {
        this.reqPayload = reqPayload;
    }

    public String getResPayload() {
        return resPayload;
    }

    public void setResPayload(String resPayload) {
        this.resPayload = resPayload;
    }

    public long getTotalDataSize() {
        return totalDataSize;
    }

    public void setTotalDataSize(long totalDataSize) {
        this.totalDataSize = totalDataSize;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getProviderTime() {
        return providerTime;
    }

    public void setProviderTime(long providerTime) {
        this.providerTime = providerTime;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public String getNativeURL() {
        return nativeURL;
    }

    public void setNativeURL(String nativeURL) {
        this.nativeURL = nativeURL;
    }

    public String getNativeHttpMethod() {
        return nativeHttpMethod;
    }

    public void setNativeHttpMethod(String nativeHttpMethod) {
        this.nativeHttpMethod = nativeHttpMethod;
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

    public String getErrorOrigin() {
        return errorOrigin;
    }

    public void setErrorOrigin(String errorOrigin) {
        this.errorOrigin = errorOrigin;
    }

    public String getCachedResponse() {
        return cachedResponse;
    }

    public void setCachedResponse(String cachedResponse) {
        this.cachedResponse = cachedResponse;
    }

    public boolean isCallbackRequest() {
        return callbackRequest;
    }

    public void setCallbackRequest(boolean callbackRequest) {
        this.callbackRequest = callbackRequest;
    }

    /**
     * Returns the stored map itself, so changes made through it show up in this event.
     */
    public Map<String, String> getCustomFields() {
        return customFields;
    }

    /**
     * Keeps the caller's map rather than a copy, so later changes by the caller also change the
     * event.
     */
    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }

    public List<ExternalCallData> getExternalCalls() {
        return externalCalls;
    }

    /**
     * Same as the map: the list object is kept as given, not copied.
     */
    public void setExternalCalls(List<ExternalCallData> externalCalls) {
        this.externalCalls = externalCalls;
    }
}
