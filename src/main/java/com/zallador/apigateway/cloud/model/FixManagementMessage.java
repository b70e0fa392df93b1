/*
 * A plain mutable data holder for one fix-management request: the tenant and subdomain it targets,
 * two flags, current and fix version strings, the operation, who started it and when, a reason,
 * notes and an untyped host value. Callers fill it through the setters and read it back through
 * the getters. No setter validates, so fields stay null, false or 0 until set. The only logic is
 * toString, which renders every field in one line.
 */
package com.zallador.apigateway.cloud.model;

public class FixManagementMessage


{

	private String notificationEmail;

	private String tenantId;

	private String subdomain;

	private boolean portalProvisioning;

	private boolean uploadCustomPackage;

	private String currentCPVersion;

	private String currentAPPVersion;
	private String fixCPUVersion;
	private String fixAPPVersion;
	private String operation;
	/**
	 * Primitive long, so it reads 0 rather than null when never set; the code fixes no unit or
	 * epoch for it.
	 */
	private long initatedTime;
	private String initiatedBy;
	private String reason;
	private String notes;
	/**
	 * Declared as Object, so any value is accepted; toString shows it through that value's own
	 * toString, or "null" when unset.
	 */
	private Object host;


	/**
	 * Concatenates all fifteen fields in declaration order, and null strings print as the text
	 * "null". The output includes the notification email and notes, so anything that logs this
	 * object logs them too.
	 */
	@Override
	public String toString() {
		return "FixManagementMessage [notificationEmail=" + notificationEmail + ", tenantId=" + tenantId
				+ ", subdomain=" + subdomain + ", portalProvisioning=" + portalProvisioning + ", uploadCustomPackage="
				+ uploadCustomPackage + ", currentCPVersion=" + currentCPVersion + ", currentAPPVersion="
				+ currentAPPVersion + ", fixCPUVersion=" + fixCPUVersion + ", fixAPPVersion=" + fixAPPVersion
				+ ", operation=" + operation + ", initatedTime=" + initatedTime + ", initiatedBy=" + initiatedBy
				+ ", reason=" + reason + ", notes=" + notes+", host="+host+ "]";
	}


	/**
	 * The getters and setters are final, so a subclass cannot change how these fields are read or
	 * written.
	 */
	public final String getNotificationEmail() {
		return notificationEmail;
	}


	public final String getTenantId() {
		return tenantId;
	}


	public final String getSubdomain() {
		return subdomain;
	}


	public final boolean isPortalProvisioning() {
		return portalProvisioning;
	}


	public final boolean isUploadCustomPackage() {
		return uploadCustomPackage;
	}


	public final String getCurrentCPVersion() {
		return currentCPVersion;
	}


	public final String getCurrentAPPVersion() {
		return currentAPPVersion;
	}


	public final String getFixCPUVersion() {
		return fixCPUVersion;
	}


	public final String getFixAPPVersion() {
		return fixAPPVersion;
	}


	public final String getOperation() {
		return operation;
	}


	public final long getInitatedTime() {
		return initatedTime;
	}


	public final String getInitiatedBy() {
		return initiatedBy;
	}


	public final String getReason() {
		return reason;
	}


	public final String getNotes() {
		return notes;
	}


	public final void setNotificationEmail(String notificationEmail) {
		this.notificationEmail = notificationEmail;
	}


	public final void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}


	public final void setSubdomain(String subdomain) {
		this.subdomain = subdomain;
	}


	public final void setPortalProvisioning(boolean portalProvisioning) {
		this.portalProvisioning = portalProvisioning;
	}


	public final void setUploadCustomPackage(boolean uploadCustomPackage) {
		this.uploadCustomPackage = uploadCustomPackage;
	}


	public final void setCurrentCPVersion(String currentCPVersion) {
		this.currentCPVersion = currentCPVersion;
	}


	public final void setCurrentAPPVersion(String currentAPPVersion) {
		this.currentAPPVersion = currentAPPVersion;
	}


	public final void setFixCPUVersion(String fixCPUVersion) {
		this.fixCPUVersion = fixCPUVersion;
	}


	public final void setFixAPPVersion(String fixAPPVersion) {
		this.fixAPPVersion = fixAPPVersion;
	}


	public final void setOperation(String operation) {
		this.operation = operation;
	}


	public final void setInitatedTime(long initatedTime) {
		this.initatedTime = initatedTime;
	}


	public final void setInitiatedBy(String initiatedBy) {
		this.initiatedBy = initiatedBy;
	}


	public final void setReason(String reason) {
		this.reason = reason;
	}


	public final void setNotes(String notes) {
		this.notes = notes;
	}


	/**
	 * Unlike the other accessors, the host pair is not final, so a subclass may override only
	 * these two.
	 */
	public Object getHost() {
		return host;
	}


	public void setHost(Object host) {
		this.host = host;
	}


}
