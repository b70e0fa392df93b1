package com.zallador.apigateway.migration.reports;

import com.zallador.apigateway.migration.logger.ConsoleLogger;
import com.zallador.apigateway.migration.progressbar.ProgressBar;

/**
 * Outcome of the migration handler that is running: success flag and cause of failure, plus the
 * progress bar and console the handler reports to.
 */
public class StatusTracker {

    private final ProgressBar bar;
    private boolean success = true;
    private String causeOfFailure;

    public StatusTracker(ProgressBar bar) {
        this.bar = bar;
    }

    public ProgressBar getBar() {
        return bar;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCauseOfFailure() {
        return causeOfFailure;
    }

    public void setCauseOfFailure(String causeOfFailure) {
        this.causeOfFailure = causeOfFailure;
    }

    /**
     * Shows a message to the person running the migration: above the progress bar when there is
     * one, otherwise on the console and in console.log.
     */
    public void addConsoleLog(String message) {
        if (bar != null) {
            bar.addLogMsg(message);
        } else {
            ConsoleLogger.log(message);
        }
    }
}
