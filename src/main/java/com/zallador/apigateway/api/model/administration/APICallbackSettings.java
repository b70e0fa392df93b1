/*
 * Holds the callback request settings: three boolean switches and a list named allowedIPs. Each is
 * reached through a plain getter and setter, for Jackson and Java serialization.
 */
package com.zallador.apigateway.api.model.administration;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;
import java.util.List;

/**
 * NON_NULL can only ever drop allowedIPs. The three flags are primitives and are never null, so
 * they are always written, as false when unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class APICallbackSettings implements Serializable {
    private boolean processCallbackRequests;
    private boolean allowCallBackRequestsHTTPsAccessOnly;
    private boolean allowCallbackRequestAccessToAllowedIPs;
    /**
     * This list may be null. The setter stores the caller's list object itself, not a copy.
     */
    private List<String> allowedIPs;

    private static final long serialVersionUID = 1L;

    public boolean isProcessCallbackRequests() {
        return processCallbackRequests;
    }

    public void setProcessCallbackRequests(boolean processCallbackRequests) {
        this.processCallbackRequests = processCallbackRequests;
    }

    public boolean isAllowCallBackRequestsHTTPsAccessOnly() {
        return allowCallBackRequestsHTTPsAccessOnly;
    }

    public void setAllowCallBackRequestsHTTPsAccessOnly(boolean allowCallBackRequestsHTTPsAccessOnly) {
        this.allowCallBackRequestsHTTPsAccessOnly = allowCallBackRequestsHTTPsAccessOnly;
    }

    public boolean isAllowCallbackRequestAccessToAllowedIPs() {
        return allowCallbackRequestAccessToAllowedIPs;
    }

    public void setAllowCallbackRequestAccessToAllowedIPs(boolean allowCallbackRequestAccessToAllowedIPs) {
        this.allowCallbackRequestAccessToAllowedIPs = allowCallbackRequestAccessToAllowedIPs;
    }

    /**
     * Returns the stored list itself, so changing it changes these settings.
     */
    public List<String> getAllowedIPs() {
        return allowedIPs;
    }

    public void setAllowedIPs(List<String> allowedIPs) {
        this.allowedIPs = allowedIPs;
    }
}
