/*
 * Mutable result of a package operation, holding progress counts, a message, an execution status,
 * failures, published APIs, a per-API status report and the portal name. Status reads and writes
 * collapse PENDING and PARSING into INPROGRESS. Only the two counters are synchronized.
 */
package com.zallador.apigateway.portalgateway.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class holds information about a package operation.
 *
 */
public final class APIPackageResponse {
	private int processedCount;
	private int pendingCount;
	private java.lang.String message;
	/**
	 * Starts at INPROGRESS, and the accessors below keep PENDING and PARSING out of it, so those
	 * two values are never reported.
	 */
	private ExecutionStatus status = ExecutionStatus.INPROGRESS;
	private Map<String, String> failures = new HashMap<String, String>();
	private Map<String, Map<String, String>> publishedAPIs = new HashMap<String, Map<String, String>>();
	private String responseID;
	/**
	 * Separate from status, so a caller can set status SUCCEEDED and leave this false; neither is
	 * derived from the other.
	 */
	private boolean processedSuccessfully = false;
    private String portalname;
	private List<APIPublishUnpublishStatus> statusReport;

    public boolean isProcessedSuccessfully() {
        return processedSuccessfully;
    }

    public void setProcessedSuccessfully(boolean processedSuccessfully) {
        this.processedSuccessfully = processedSuccessfully;
    }
    
	/**
	 * Rewrites the field in place when it holds PENDING or PARSING, so a read can change state as
	 * well as return it.
	 */
	public ExecutionStatus getStatus() {
		if(ExecutionStatus.PENDING == status || ExecutionStatus.PARSING==status){
			status=ExecutionStatus.INPROGRESS;
		}
        return status;
    }

    /**
     * Reassigns the parameter before storing it, so setStatus(PARSING) stores INPROGRESS, while
     * SUCCEEDED or FAILED are stored unchanged.
     */
    public void setStatus(ExecutionStatus status) {
		if(ExecutionStatus.PENDING == status || ExecutionStatus.PARSING==status){
			status=ExecutionStatus.INPROGRESS;
		}
        this.status = status;
    }
	/**
	 * The counters lock on this instance, but the other accessors do not, so a counter update does
	 * not order itself against changes to status or the maps.
	 */
	public synchronized int getProcessedCount() {
		return processedCount;
	}

	public synchronized void setProcessedCount(int processedCount) {
		this.processedCount = processedCount;
	}

	public synchronized int getPendingCount() {
		return pendingCount;
	}

	public synchronized void setPendingCount(int pendingCount) {
		this.pendingCount = pendingCount;
	}

	public java.lang.String getMessage() {
		return message;
	}

	public void setMessage(java.lang.String message) {
		this.message = message;
	}

	/**
	 * Returns the live map rather than a copy, so callers add failures by mutating it directly.
	 */
	public Map<String, String> getFailures() {
		return failures;
	}

	public void setFailures(Map<String, String> failures) {
		this.failures = failures;
	}

	public Map<String, Map<String, String>> getPublishedAPIs() {
		return publishedAPIs;
	}

	public void setPublishedAPIs(Map<String, Map<String, String>> publishedAPIs) {
		this.publishedAPIs = publishedAPIs;
	}
	public void setResponseID(String responseID) {
		this.responseID = responseID;

	}
	public String getResponseID() {
		return responseID;

	}

    public String getPortalname() {
        return portalname;
    }

    public void setPortalname(String portalname) {
        this.portalname = portalname;
    }
    /**
     * Creates the list lazily, so a null passed to setStatusReport becomes an empty list on the
     * next read and this getter never returns null.
     */
    public List<APIPublishUnpublishStatus> getStatusReport() {
        if(statusReport == null)
            statusReport = new ArrayList<APIPublishUnpublishStatus>();
        return statusReport;
    }
    public void setStatusReport(List<APIPublishUnpublishStatus> statusReport) {
        this.statusReport = statusReport;
    }
}
