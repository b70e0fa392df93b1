/*
 * Holds per-stage limits and counters read from JSON: an API count, two retention periods, a
 * transaction limit and the current usage.
 */
package com.zallador.apigateway.cloud.model.metering;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class StageCapabilities implements Serializable {
	
	private int apiCount;
	private int metricsRetentionDays;
	private int backupRetentionDays;
	private long transactionLimit;
	private long currentUsageCount;
	private final static long serialVersionUID = -3842805950662966878L;

	public int getApiCount() {
		return apiCount;
	}
	public void setApiCount(int apiCount) {
		this.apiCount = apiCount;
	}
	
	public int getMetricsRetentionDays() {
		return metricsRetentionDays;
	}
	/**
	 * Two JSON names fill each retention field: metricsRetentionDays and dataRetentionDays both
	 * set metricsRetentionDays, and backupRetentionDays and logRetentionDays both set
	 * backupRetentionDays.
	 */
	@JsonSetter("metricsRetentionDays")
	public void setMetricsRetentionDays(int metricsRetentionDays) {
		this.metricsRetentionDays = metricsRetentionDays;
	}
	
	/**
	 * Delegates to setMetricsRetentionDays, so {"dataRetentionDays":30} yields
	 * getMetricsRetentionDays() of 30. With no matching getter, serialization writes only the
	 * metricsRetentionDays name, and if both names appear the one applied last wins.
	 */
	@JsonSetter("dataRetentionDays")
	public void setDataRetentionDays(int dataRetentionDays) {
		this.setMetricsRetentionDays(dataRetentionDays);
	}
	
	public int getBackupRetentionDays() {
		return backupRetentionDays;
	}
	
	@JsonSetter("backupRetentionDays")
	public void setBackupRetentionDays(int backupRetentionDays) {
		this.backupRetentionDays = backupRetentionDays;
	}
	
	@JsonSetter("logRetentionDays")
	public void setLogRetentionDays(int logRetentionDays) {
		this.setBackupRetentionDays(logRetentionDays);
	}
	
	
	public long getTransactionLimit() {
		return transactionLimit;
	}
	public void setTransactionLimit(long transactionLimit) {
		this.transactionLimit = transactionLimit;
	}
	public long getCurrentUsageCount() {
		return currentUsageCount;
	}
	public void setCurrentUsageCount(long CurrentUsageCount) {
		this.currentUsageCount = CurrentUsageCount;
	}

}
