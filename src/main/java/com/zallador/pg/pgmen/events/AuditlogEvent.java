/*
 * Carries one audit log entry as an Event whose type is fixed to "Auditlog" by the constructor.
 * The constructor also stamps the current time, so an entry is dated even if no date is set. A
 * null Date given to setCreationDate becomes 0, and GatewayEventSender replaces any date of 0 or
 * less with the current time when it stores the event. Action and status are plain strings rather
 * than AuditlogActionType or AuditlogEventStatus values, so callers choose the text stored.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.Event;

import java.util.Date;

/**
 * An audit log entry: who did what to which object, from where, and how it ended.
 */
public class AuditlogEvent extends Event {
    private static final long serialVersionUID = 1L;

    /**
     * Value written into the event type. GatewayEventSender picks the audit log handler by the
     * event's class, not by this name.
     */
    public static final String EVENT_TYPE = "Auditlog";

    private String clientIPAddress;
    private String sourceMachine;
    private AuditlogObjectType objectType;
    private String object;
    private String payload;
    private String user;
    private String action;
    private String status;
    private String message;

    public AuditlogEvent() {
        setEventType(EVENT_TYPE);
        setCreationDate(System.currentTimeMillis());
    }

    /**
     * Overloads the inherited millisecond setter so it takes a Date. A null date yields 0 instead
     * of throwing.
     */
    public void setCreationDate(Date date) {
        setCreationDate(date == null ? 0 : date.getTime());
    }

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

    public AuditlogObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(AuditlogObjectType objectType) {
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
