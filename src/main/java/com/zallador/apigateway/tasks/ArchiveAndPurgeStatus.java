/*
 * Plain mutable holder with a getter and setter for each field. The document counters can also
 * grow step by step through the add methods, and compareTo gives a newest-first order when jobs
 * are sorted.
 */
package com.zallador.apigateway.tasks;

import java.io.Serializable;
import java.util.List;

/**
 * State of one archive, purge or restore job, kept in the job cache and listed by the jobs resource.
 */
public class ArchiveAndPurgeStatus implements Serializable, Comparable<ArchiveAndPurgeStatus> {

    /**
     * Fixed so that serialized instances still match the class as long as its fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String jobId;
    private String action;
    private String status;
    private String archiveStatus;
    private String purgeStatus;
    private String creationDate;
    private String archiveFileName;
    /**
     * The setter stores the caller's list itself and the getter hands out that same list, so a
     * change through either reference shows in the status.
     */
    private List<String> taskIds;
    private long totalDocuments;
    private long deletedDocuments;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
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

    public String getArchiveStatus() {
        return archiveStatus;
    }

    public void setArchiveStatus(String archiveStatus) {
        this.archiveStatus = archiveStatus;
    }

    public String getPurgeStatus() {
        return purgeStatus;
    }

    public void setPurgeStatus(String purgeStatus) {
        this.purgeStatus = purgeStatus;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getArchiveFileName() {
        return archiveFileName;
    }

    public void setArchiveFileName(String archiveFileName) {
        this.archiveFileName = archiveFileName;
    }

    public List<String> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    public long getTotalDocuments() {
        return totalDocuments;
    }

    public void setTotalDocuments(long totalDocuments) {
        this.totalDocuments = totalDocuments;
    }

    public long getDeletedDocuments() {
        return deletedDocuments;
    }

    public void setDeletedDocuments(long deletedDocuments) {
        this.deletedDocuments = deletedDocuments;
    }

    /**
     * Adds to the running total with no check: 100 plus 40 gives 140, a negative count lowers it,
     * and a long overflow wraps around.
     */
    public void addTotalDocuments(long count) {
        this.totalDocuments += count;
    }

    public void addDeletedDocuments(long count) {
        this.deletedDocuments += count;
    }

    /**
     * Newest job first: jobs are ordered by creation date, descending; jobs without a date go last.
     */
    @Override
    public int compareTo(ArchiveAndPurgeStatus other) {
        // Jobs without a date sort after all dated ones, and two undated jobs compare as equal.
        if (creationDate == null) {
            return other.creationDate == null ? 0 : 1;
        }
        if (other.creationDate == null) {
            return -1;
        }
        // The operands are swapped to give descending order. The comparison is on the text, so it
        // follows time only when every date string has the same fixed-width, largest-unit-first
        // format.
        return other.creationDate.compareTo(creationDate);
    }
}
