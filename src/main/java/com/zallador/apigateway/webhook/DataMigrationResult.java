/*
 * Carries the outcome of a data migration: a status, a failure reason and report data, set once
 * through the constructor and read back through getters, since the class has no setters.
 */
package com.zallador.apigateway.webhook;

import com.zallador.apigateway.migration.ReportData;
import com.zallador.apigateway.migration.Status;

public class DataMigrationResult {
    private Status status;
    private String failureReason;

    private ReportData reportData;

    /**
     * Leaves all three fields null.
     */
    public DataMigrationResult() {
    }

    public DataMigrationResult(Status status, String failureReason, ReportData reportData){
        this.status = status;
        this.failureReason = failureReason;
        this.reportData = reportData;
    }

    public Status getStatus() {
        return status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public ReportData getReportData() {
        return reportData;
    }
}
