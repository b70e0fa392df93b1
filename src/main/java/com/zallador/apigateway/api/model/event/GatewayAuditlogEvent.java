/*
 * Audit log record written as type auditlogs into the separate gateway_{0}_audit index pattern
 * rather than the analytics one; it adds to the Event base the client address, source machine, the
 * type and name of the affected object, a payload, the acting user, the action and its status and
 * message. Every field is a String with no checks, so values are stored exactly as set.
 */
package com.zallador.apigateway.api.model.event;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.Event;
import com.zallador.apigateway.api.model.annotation.Document;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}_audit", typeName = "auditlogs")
public class GatewayAuditlogEvent extends Event {
    private String clientIPAddress;
    private String sourceMachine;
    private String objectType;
    private String object;
    /**
     * Free text of any length; as with the other fields, NON_NULL leaves it out of the JSON when
     * it was never set.
     */
    private String payload;
    private String user;
    private String action;
    /**
     * Kept as text, not an enum, so any status value passes through unchanged.
     */
    private String status;
    private String message;

    private static final long serialVersionUID = 1L;

    /**
     * A stored audit log entry: who did what to which asset, and the outcome.
     */

    public String getClientIPAddress() {
        return clientIPAddress;
    }

    public void setClientIPAddress(String clientIPAddress) {
        this.clientIPAddress = clientIPAddress;
    }

    public String getSourceMachine() {
        return sourceMachine;
    }

    public void setSourceMachine(String sourceMachine) {
        this.sourceMachine = sourceMachine;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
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
