/*
 * Mutable record of one action's outcome. The no-argument constructor leaves success null, whereas
 * the other constructors always set it.
 */
package com.zallador.apigateway.migration;

/**
 * Outcome of a migration action (backup, reindex, transform, ...): whether it succeeded, why it
 * failed, and whether it is still running.
 */
public class MigrationActionStatus {

    private MigrationAction action;
    /**
     * Boxed, so null means no outcome has been recorded yet, unlike inProgress, which defaults to
     * false.
     */
    private Boolean success;
    private String failureReason;
    private boolean inProgress;

    public MigrationActionStatus() {
    }

    /**
     * The failure reason stays null here.
     */
    public MigrationActionStatus(boolean success) {
        this.success = success;
    }

    public MigrationActionStatus(boolean success, String failureReason) {
        this.success = success;
        this.failureReason = failureReason;
    }

    public MigrationAction getAction() {
        return action;
    }

    public void setAction(MigrationAction action) {
        this.action = action;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }
}
