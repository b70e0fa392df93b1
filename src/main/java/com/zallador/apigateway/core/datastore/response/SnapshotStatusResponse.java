/*
 * Carries the status of one snapshot: its name, repository, state, start time, duration, file and
 * byte totals, progress counts and the indices it covers. toString renders these as a multi-line
 * text report, and the processed counts only appear in it once some progress is recorded.
 */
package com.zallador.apigateway.core.datastore.response;

import java.util.Set;

public class SnapshotStatusResponse {

    private String snapshot;
    private String repository;
    private String status;
    /**
     * Stored in milliseconds but exposed through getDuration and setDuration, so the bean property
     * is named duration rather than durationInMillis.
     */
    private long durationInMillis;
    private String startDateTime;
    /**
     * Boxed and may stay null when no progress was set; toString checks for null before comparing
     * it with zero, which avoids an unboxing failure.
     */
    private Integer processedFileCount;
    private long processedSizeInBytes;
    private Integer totalFileCount;
    private long totalSizeInBytes;
    /**
     * Printed with the set's own toString; if never set it prints as null.
     */
    private Set<String> indices;

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getDuration() {
        return durationInMillis;
    }

    public void setDuration(long duration) {
        this.durationInMillis = duration;
    }

    public Set<String> getIndices() {
        return indices;
    }

    public void setIndices(Set<String> indices) {
        this.indices = indices;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Integer getProcessedFileCount() {
        return processedFileCount;
    }

    public void setProcessedFileCount(Integer processedFileCount) {
        this.processedFileCount = processedFileCount;
    }

    public long getProcessedSizeInBytes() {
        return processedSizeInBytes;
    }

    public void setProcessedSizeInBytes(long processedSizeInBytes) {
        this.processedSizeInBytes = processedSizeInBytes;
    }

    public Integer getTotalFileCount() {
        return totalFileCount;
    }

    public void setTotalFileCount(Integer totalFileCount) {
        this.totalFileCount = totalFileCount;
    }

    public long getTotalSizeInBytes() {
        return totalSizeInBytes;
    }

    public void setTotalSizeInBytes(long totalSizeInBytes) {
        this.totalSizeInBytes = totalSizeInBytes;
    }

    @Override
    public String toString() {
        // Every later line starts with a space, so all fields after Status appear indented by one
        // character.
        String response = "Status: " + status + "\n";
        response += " Repository: " + repository + "\n";
        response += " Total Size (in bytes): " + totalSizeInBytes + "\n";
        response += " Total file count: " + totalFileCount + "\n";
        response += " Start Time: " + startDateTime + "\n";
        response += " Duration (in milliseconds): " + durationInMillis + "\n";
        // This line has no trailing newline; the optional processed block below begins with its
        // own newline, so the report never ends with an empty line.
        response += " Indices: " + indices;

        // Adds the processed lines only when there is progress. For example, a null count with
        // size 0 skips them, while a count of 0 with size 512 prints both lines and shows the
        // count as 0.
        if ((processedFileCount != null && processedFileCount != 0) || processedSizeInBytes != 0) {
            response += "\n Processed File Count: " + processedFileCount + "\n";
            response += " Processed Size (in bytes): " + processedSizeInBytes;
        }
        return response;
    }
}
