/*
 * Carries one fix schedule as plain text fields with getters and setters and no logic. The two
 * dates are Strings, so nothing here checks or parses their format, and a field left unset reads
 * as null, or as false for isSystemScheduled.
 */
package com.zallador.apigateway.cloud.fixmanagement.model;

public class FixSchedule {

	/**
	 * These fields have package access, so code in this package can read or write them directly
	 * without going through the accessors.
	 */
	String initiatedDate;
	String scheduledDate;
	String currentVersion;
	String nextVersion;
	String notificationEmailIds;
	String initiatedBy;
	boolean isSystemScheduled;

	public String getInitiatedDate() {
		return initiatedDate;
	}

	public void setInitiatedDate(String initiatedDate) {
		this.initiatedDate = initiatedDate;
	}

	public String getScheduledDate() {
		return scheduledDate;
	}

	public void setScheduledDate(String scheduledDate) {
		this.scheduledDate = scheduledDate;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public String getNextVersion() {
		return nextVersion;
	}

	public void setNextVersion(String nextVersion) {
		this.nextVersion = nextVersion;
	}

	public String getNotificationEmailIds() {
		return notificationEmailIds;
	}

	public void setNotificationEmailIds(String notificationEmailIds) {
		this.notificationEmailIds = notificationEmailIds;
	}

	public String getInitiatedBy() {
		return initiatedBy;
	}

	public void setInitiatedBy(String initiatedBy) {
		this.initiatedBy = initiatedBy;
	}

	/**
	 * Because the getter is named isSystemScheduled and the setter setSystemScheduled, the
	 * JavaBeans property name is systemScheduled.
	 */
	public boolean isSystemScheduled() {
		return isSystemScheduled;
	}

	public void setSystemScheduled(boolean systemScheduled) {
		isSystemScheduled = systemScheduled;
	}
    
}
