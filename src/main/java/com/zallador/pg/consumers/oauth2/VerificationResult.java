package com.zallador.pg.consumers.oauth2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Outcome of verifying an OAuth2 configuration: one status message per verification step, kept in
 * the order the steps ran.
 */
public class VerificationResult {

    public enum Status {
        SUCCESS, FAILURE
    }

    private Map<String, StatusMessage> statusMessages = new LinkedHashMap<>();

    public void addStatusMessage(String key, StatusMessage statusMessage) {
        statusMessages.put(key, statusMessage);
    }

    public Map<String, StatusMessage> getStatusMessages() {
        return statusMessages;
    }

    public void setStatusMessages(Map<String, StatusMessage> statusMessages) {
        this.statusMessages = statusMessages == null ? new LinkedHashMap<>() : statusMessages;
    }

    /**
     * The status of one verification step and its message.
     */
    public static class StatusMessage {

        private Status status;
        private String message;

        public StatusMessage() {
        }

        public StatusMessage(Status status, String message) {
            this.status = status;
            this.message = message;
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
