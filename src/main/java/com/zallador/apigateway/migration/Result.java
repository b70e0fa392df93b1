package com.zallador.apigateway.migration;

/**
 * Result of one migration handler: its status (PASS, FAIL, SKIPPED, ...) and log text.
 */
public class Result {

    private String status;
    private String logs;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLogs() {
        return logs;
    }

    public void setLogs(String logs) {
        this.logs = logs;
    }
}
