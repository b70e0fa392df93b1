/*
 * Carries the analytics record of one invocation. The API id, version, invocation id and creation
 * time are fixed when it is built, while the response time, error origin, caller application,
 * native target, masking maps and custom fields are filled in as the request goes on. Calls to
 * native services collect in one list created with the event; callers append through the returned
 * list and read the newest through the last-call accessor.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.apigateway.api.model.event.ExternalCallData;
import com.zallador.pg.mediators.PayloadMasker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the gateway records about one API invocation for analytics: who called which API, how
 * long it took, where an error came from and the calls it made to native services.
 */
public class ServiceInvokeEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String apiId;
    private final String apiVersion;
    private final String invokeId;
    /**
     * Stamped when the object is built, not when the request arrived; PgMenHandlerHelper subtracts
     * it from the current time to get a message's elapsed milliseconds.
     */
    private final long creationTime = System.currentTimeMillis();
    /**
     * Zero until setResponseInMillis is called.
     */
    private long responseInMillis;
    private String errorOrigin;
    private String cachedResponse;
    private boolean skipExternalCallData;
    private String nativeURL;
    private String nativeHttpMethod;
    private boolean callbackRequest;
    private String applicationName;
    private String applicationId;
    private String applicationIP;
    /**
     * Starts at zero; the setter replaces it, and nothing here increments it.
     */
    private int ntlmHandshakeCount;
    /**
     * Starts as an empty map, so callers can put into it without a null check until
     * setCustomFields swaps in another map.
     */
    private Map<String, String> customFields = new HashMap<>();
    /**
     * Both masker maps stay null until set, unlike customFields.
     */
    private Map<String, PayloadMasker> requestPayloadMaskerMap;
    private Map<String, PayloadMasker> responsePayloadMaskerMap;
    /**
     * Final and created with the event, so only its contents change.
     */
    private final List<ExternalCallData> externalCalls = new ArrayList<>();

    /**
     * The identifiers are taken as given, and null values are stored unchanged.
     */
    public ServiceInvokeEvent(String apiId, String apiVersion, String invokeId) {
        this.apiId = apiId;
        this.apiVersion = apiVersion;
        this.invokeId = invokeId;
    }

    public String getApiId() {
        return apiId;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getInvokeId() {
        return invokeId;
    }

    public long getCreationTime() {
        return creationTime;
    }

    /**
     * When the response was sent, in milliseconds since the epoch.
     */
    public long getResponseInMillis() {
        return responseInMillis;
    }

    public void setResponseInMillis(long responseInMillis) {
        this.responseInMillis = responseInMillis;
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

    public boolean isSkipExternalCallData() {
        return skipExternalCallData;
    }

    public void setSkipExternalCallData(boolean skipExternalCallData) {
        this.skipExternalCallData = skipExternalCallData;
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

    public boolean isCallbackRequest() {
        return callbackRequest;
    }

    public void setCallbackRequest(boolean callbackRequest) {
        this.callbackRequest = callbackRequest;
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

    public String getApplicationIP() {
        return applicationIP;
    }

    public void setApplicationIP(String applicationIP) {
        this.applicationIP = applicationIP;
    }

    public int getNtlmHandshakeCount() {
        return ntlmHandshakeCount;
    }

    public void setNtlmHandshakeCount(int ntlmHandshakeCount) {
        this.ntlmHandshakeCount = ntlmHandshakeCount;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    /**
     * Replaces the map reference itself, keeping the passed map rather than a copy.
     */
    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }

    public Map<String, PayloadMasker> getRequestPayloadMaskerMap() {
        return requestPayloadMaskerMap;
    }

    public void setRequestPayloadMaskerMap(Map<String, PayloadMasker> requestPayloadMaskerMap) {
        this.requestPayloadMaskerMap = requestPayloadMaskerMap;
    }

    public Map<String, PayloadMasker> getResponsePayloadMaskerMap() {
        return responsePayloadMaskerMap;
    }

    public void setResponsePayloadMaskerMap(Map<String, PayloadMasker> responsePayloadMaskerMap) {
        this.responsePayloadMaskerMap = responsePayloadMaskerMap;
    }

    /**
     * Records a call made to a native service; skipped when external calls are not recorded.
     */
    public List<ExternalCallData> getExternalCallData() {
        // Returns the list itself, not a copy, so adding to the result records the call on this
        // event.
        return externalCalls;
    }

    /**
     * The latest call made to a native service, or null.
     */
    public ExternalCallData getLastExternalCallData() {
        // Reads the tail of the list, so with calls A then B it returns B.
        return externalCalls.isEmpty() ? null : externalCalls.get(externalCalls.size() - 1);
    }
}
