/*
 * Pairs two LicenseMetricsInfo lists, overall usage and stage usage, with getters and setters
 * only. Both start as null and stay so until set, so readers must handle null.
 */
package com.zallador.apigateway.cloud.model.metering;

import java.io.Serializable;
import java.util.List;

public class ApiUsageDetails implements Serializable {

	
	private List<LicenseMetricsInfo> overAllUsageDetails = null;
	
	private List<LicenseMetricsInfo> stageUsageDetails = null;

	
	public List<LicenseMetricsInfo> getOverAllUsageDetails() {
		return overAllUsageDetails;
	}

	public void setOverAllUsageDetails(List<LicenseMetricsInfo> overallUsageDetails) {
		this.overAllUsageDetails = overallUsageDetails;
	}

	public List<LicenseMetricsInfo> getStageUsageDetails() {
		return stageUsageDetails;
	}

	public void setStageUsageDetails(List<LicenseMetricsInfo> stageUsageDetails) {
		this.stageUsageDetails = stageUsageDetails;
	}
}
