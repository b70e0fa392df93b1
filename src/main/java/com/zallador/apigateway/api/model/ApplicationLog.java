/*
 * A log record for the gateway_{0}_log index, an Event subtype whose extra fields are all plain
 * strings with plain getters and setters.
 */
package com.zallador.apigateway.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;

/**
 * Null fields are dropped on serialization, so any field left unset does not appear in the stored
 * document.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}_log", typeName = "doc")
public class ApplicationLog extends Event {
    private String timestamp;
    /**
     * severity is free text; nothing here limits it to a fixed set of levels.
     */
    private String severity;
    private String component;
    /**
     * messageCode is kept apart from message, and neither setter checks, trims or formats its
     * value.
     */
    private String messageCode;
    private String message;
    private String serverId;
    private String thread;

    private static final long serialVersionUID = 1L;

    /**
     * One server log line as kept in the log index; "timestamp" is the sort key used when archiving.
     */

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * The timestamp is stored as given, with no parsing, so its format is whatever the caller
     * supplies.
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }
}
