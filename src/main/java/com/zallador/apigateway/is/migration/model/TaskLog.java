/*
 * Records one task's run: its name, start and end times as strings, a state that starts as
 * INPROGRESS, and a synchronized list of log lines. addLog prefixes each line with the host name
 * and can also write it to a logger.
 */
package com.zallador.apigateway.is.migration.model;

import com.zallador.apigateway.is.migration.MigrationUtility;
import com.zallador.pg.logging.PGLoggingResources;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskLog implements Serializable {
    private String taskName;
    private String startTime;
    private String endTime;

    private List<String> logs = Collections.synchronizedList(new ArrayList<>());
    private MigrationState state = MigrationState.INPROGRESS;

    public TaskLog() {
    }

    /**
     * Shares obj's log list and copies its name. State goes back to INPROGRESS and the times stay
     * null, because they are not copied.
     */
    public TaskLog(TaskLog obj) {
        this.logs = obj.getLogs();
        this.taskName = obj.getTaskName();
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void addLog(String message, PGLoggingResources logRes) {
        String logMessage = "";

        // With host "node1" and message "done", the stored line is "node1: done".
        try {
            String hostname = MigrationUtility.getHostname();
            logMessage = hostname + ": " + message;
        } catch (UnknownHostException e) {
            // On a failed host lookup, the stored line holds only the exception text and the
            // caller's message is dropped.
            logMessage = "Unknown host exception: " + e.getMessage();
        }

        // A null logRes records the line in the list only.
        if (logRes != null) {
            logRes.logger().infoString(logMessage);
        }

        this.logs.add(logMessage);
    }

    /**
     * Returns the live list, so lines added later through addLog show up in earlier returned
     * references.
     */
    public List<String> getLogs() {
        if(logs == null) {
            return Collections.emptyList();
        }

        return logs;
    }

    public MigrationState getState() {
        return state;
    }

    public void setState(MigrationState state) {
        this.state = state;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
}
