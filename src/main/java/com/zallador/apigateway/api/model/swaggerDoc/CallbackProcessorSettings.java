/*
 * Settings for handling callback requests: a master switch, an HTTPS-only restriction, and an IP
 * allow-list restriction together with its list of addresses.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "CallbackProcessorSettings", description = "This defines how API Gateway processes callback requests")
public class CallbackProcessorSettings {
    /**
     * The three flags are primitives, so they default to false and are always written to JSON,
     * because NON_NULL omits only nulls.
     */
    @ApiModelProperty(value = "Whether callback requests are processed")
    private boolean processCallbackRequests;

    @ApiModelProperty(value = "Whether callback requests are accepted over HTTPS only")
    private boolean allowCallBackRequestsHTTPsAccessOnly;

    /**
     * The flag and the list are independent fields: turning this flag on while allowedIPs is null
     * or empty is not rejected here.
     */
    @ApiModelProperty(value = "Whether callback requests are accepted from the allowed IPs only")
    private boolean allowCallbackRequestAccessToAllowedIPs;

    /**
     * The list is stored as given, and its entries are not parsed or checked as addresses.
     */
    @ApiModelProperty(value = "IP addresses allowed to send callback requests")
    private List<String> allowedIPs;

    public boolean isProcessCallbackRequests() {
        return processCallbackRequests;
    }

    public void setProcessCallbackRequests(boolean processCallbackRequests) {
        this.processCallbackRequests = processCallbackRequests;
    }

    /**
     * The getters use the is prefix, so Jackson drops it from the property name:
     * isAllowCallBackRequestsHTTPsAccessOnly gives the key "allowCallBackRequestsHTTPsAccessOnly".
     */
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

    public List<String> getAllowedIPs() {
        return allowedIPs;
    }

    public void setAllowedIPs(List<String> allowedIPs) {
        this.allowedIPs = allowedIPs;
    }
}
