package com.zallador.apigateway.cloud.fixmanagement.model;

/**
 * Mutable carrier for a fix-management request. Setters store values as given with no checks, so
 * unset strings stay null, numbers stay 0 and flags stay false. Most accessors are final; only the
 * host, nextVersion, scheduledTime, region and system-scheduled ones can be overridden.
 */
public class FixManagementMessage {
    
    private String notificationEmailIds;
    
    private String tenantId;
    
    private String subdomain;
    
    private boolean portalProvisioning;
    
    private boolean uploadCustomPackage;
    
    private String currentVersion;
    
    private String nextVersion;
    
    private String operation;
    
    /**
     * Stays 0 until setInitatedTime is called. The bean property name keeps this same spelling,
     * initatedTime.
     */
    private long initatedTime;
    
    private String initiatedBy;
    
    private String reason;
    
    private String notes;
    
    private long scheduledTime;
    
    /**
     * Typed Object, so any value is accepted. toString prints it through its own toString, or as
     * null.
     */
    private Object host;
    
    private String region;
    
    /**
     * Under JavaBeans naming, the accessors isSystemScheduled and setSystemScheduled expose this
     * as the property systemScheduled.
     */
    private boolean isSystemScheduled;

    /**
     * @return the currentVersion
     */
    public final String getCurrentVersion() {
        return currentVersion;
    }

    /**
     * @return the host
     */
    public Object getHost() {
        return host;
    }

    /**
     * @return the initatedTime
     */
    public final long getInitatedTime() {
        return initatedTime;
    }

    /**
     * @return the initiatedBy
     */
    public final String getInitiatedBy() {
        return initiatedBy;
    }

    /**
     * @return the nextVersion
     */
    public String getNextVersion() {
        return nextVersion;
    }

    /**
     * @return the notes
     */
    public final String getNotes() {
        return notes;
    }

    /**
     * @return the operation
     */
    public final String getOperation() {
        return operation;
    }

    /**
     * @return the reason
     */
    public final String getReason() {
        return reason;
    }

    /**
     * @return the scheduledTime
     */
    public long getScheduledTime() {
        return scheduledTime;
    }

    /**
     * @return the subdomain
     */
    public final String getSubdomain() {
        return subdomain;
    }

    /**
     * @return the tenantId
     */
    public final String getTenantId() {
        return tenantId;
    }

    /**
     * @return the portalProvisioning
     */
    public final boolean isPortalProvisioning() {
        return portalProvisioning;
    }

    /**
     * @return the uploadCustomPackage
     */
    public final boolean isUploadCustomPackage() {
        return uploadCustomPackage;
    }

    /**
     * @param currentAPPVersion
     *            the currentVersion to set
     */
    public final void setCurrentAPPVersion(final String currentAPPVersion) {
        // Writes the same field as setCurrentVersion, so both setters alias one value and the
        // later call wins. JavaBeans also sees this as a separate writable property,
        // currentAPPVersion.
        this.currentVersion = currentAPPVersion;
    }

    /**
     * @param host
     *            the host to set
     */
    public void setHost(final Object host) {
        this.host = host;
    }

    /**
     * @param initatedTime
     *            the initatedTime to set
     */
    public final void setInitatedTime(final long initatedTime) {
        this.initatedTime = initatedTime;
    }

    /**
     * @param initiatedBy
     *            the initiatedBy to set
     */
    public final void setInitiatedBy(final String initiatedBy) {
        this.initiatedBy = initiatedBy;
    }

    /**
     * @param nextVersion
     *            the nextVersion to set
     */
    public void setNextVersion(final String nextVersion) {
        this.nextVersion = nextVersion;
    }

    /**
     * @param notes
     *            the notes to set
     */
    public final void setNotes(final String notes) {
        this.notes = notes;
    }

    /**
     * @param operation
     *            the operation to set
     */
    public final void setOperation(final String operation) {
        this.operation = operation;
    }

    /**
     * @param portalProvisioning
     *            the portalProvisioning to set
     */
    public final void setPortalProvisioning(final boolean portalProvisioning) {
        this.portalProvisioning = portalProvisioning;
    }

    /**
     * @param reason
     *            the reason to set
     */
    public final void setReason(final String reason) {
        this.reason = reason;
    }

    /**
     * @param scheduledTime
     *            the scheduledTime to set
     */
    public void setScheduledTime(final long scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    /**
     * @param subdomain
     *            the subdomain to set
     */
    public final void setSubdomain(final String subdomain) {
        this.subdomain = subdomain;
    }

    /**
     * @param tenantId
     *            the tenantId to set
     */
    public final void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * @param uploadCustomPackage
     *            the uploadCustomPackage to set
     */
    public final void setUploadCustomPackage(final boolean uploadCustomPackage) {
        this.uploadCustomPackage = uploadCustomPackage;
    }

	/**
	 * @return the notificationEmailIds
	 */
	public final String getNotificationEmailIds() {
		return notificationEmailIds;
	}

	/**
	 * @param currentVersion the currentVersion to set
	 */
	public final void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	/**
	 * @param notificationEmailIds the notificationEmailIds to set
	 */
	public final void setNotificationEmailIds(String notificationEmailIds) {
		this.notificationEmailIds = notificationEmailIds;
	}

    @Override
    public String toString() {
        // Labels notificationEmailIds as notificationEmails. The output includes email ids,
        // initiatedBy, reason and notes, so logging it writes all of them. scheduledTime, region
        // and isSystemScheduled are not part of the text.
        return "FixManagementMessage [notificationEmails=" + this.notificationEmailIds + ", tenantId=" + this.tenantId
                + ", subdomain=" + this.subdomain + ", portalProvisioning=" + this.portalProvisioning
                + ", uploadCustomPackage=" + this.uploadCustomPackage + ", currentVersion=" + this.currentVersion
                + ", nextVersion=" + this.nextVersion
                + ", operation=" + this.operation + ", initatedTime=" + this.initatedTime + ", initiatedBy="
                + this.initiatedBy + ", reason=" + this.reason + ", notes=" + this.notes + ", host=" + this.host + "]";
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public boolean isSystemScheduled() {
        return isSystemScheduled;
    }

    public void setSystemScheduled(boolean systemScheduled) {
        isSystemScheduled = systemScheduled;
    }
}
