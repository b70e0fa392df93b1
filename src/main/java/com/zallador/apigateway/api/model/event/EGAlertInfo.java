/*
 * Threat protection alert event stored as a document of type threatProtectionEvents; it extends
 * the shared Event base with the fired rule's name and description and the client IP, server name
 * and URL of the offending request.
 */
package com.zallador.apigateway.api.model.event;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.Event;
import com.zallador.apigateway.api.model.annotation.Document;

/**
 * The {0} in the index name is a placeholder, so this type shares the gateway_{0}_analytics
 * pattern with the error, monitor, performance and policy violation events and is told apart by
 * its type name.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}_analytics", typeName = "threatProtectionEvents")
public class EGAlertInfo extends Event {
    private String ruleName;
    private String alertDescription;
    private String clientIP;
    private String serverName;
    private String requestURL;

    private static final long serialVersionUID = 1L;

    /**
     * One threat protection alert: the rule that fired and the request that caused it.
     */

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getAlertDescription() {
        return alertDescription;
    }

    public void setAlertDescription(String alertDescription) {
        this.alertDescription = alertDescription;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }
}
