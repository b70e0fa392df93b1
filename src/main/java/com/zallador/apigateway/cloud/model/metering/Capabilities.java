/*
 * Holds a transaction limit, current usage count and billing day, read from JSON nested under
 * CustomerMetaInfo's capabilities property.
 */
package com.zallador.apigateway.cloud.model.metering;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Unknown JSON properties are skipped rather than failing. Absent numbers stay 0, so a zero
 * billingDayOfMonth can mean the field was missing.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Capabilities implements Serializable {
	
	private long transactionLimit;
	private long currentUsageCount;
	private int billingDayOfMonth;
	private final static long serialVersionUID = 1291491609448981838L;
	
	public long getTransactionLimit() {
		return transactionLimit;
	}
	public void setTransactionLimit(long transactionLimit) {
		this.transactionLimit = transactionLimit;
	}
	public long getCurrentUsageCount() {
		return currentUsageCount;
	}
	public void setCurrentUsageCount(long currentUsageCount) {
		this.currentUsageCount = currentUsageCount;
	}
	public int getBillingDayOfMonth() {
		return billingDayOfMonth;
	}
	public void setBillingDayOfMonth(int billingDayOfMonth) {
		this.billingDayOfMonth = billingDayOfMonth;
	}

}
