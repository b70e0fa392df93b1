/*
 * Holds the mobile application names and device types that a threat protection mobile app filter
 * rule matches against, as two string lists with getters and setters.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "MobileApplicationConfiguration", description = "Configured values are used in Threat protection Rules 'Mobile App filter'")
public class MobileApplicationConfiguration {
	
	@ApiModelProperty(value = "Configure Mobile Application names to be filtered when Threat protection 'Mobile App Filter' Rule enforced")
	private List<String> mobileApplications = null;
	@ApiModelProperty(value = "Configure Device Types to be filtered when Threat protection 'Mobile App Filter' Rule enforced")
	private List<String> mobileAppDeviceTypes = null;

	public List<String> getMobileApplications() {
		return mobileApplications;
	}

	/**
	 * The given list is stored by reference, not copied, so the caller's later changes to it are
	 * visible here.
	 */
	public void setMobileApplications(List<String> mobileApplications) {
		this.mobileApplications = mobileApplications;
	}

	public List<String> getMobileAppDeviceTypes() {
		return mobileAppDeviceTypes;
	}

	public void setMobileAppDeviceTypes(List<String> mobileAppDeviceTypes) {
		this.mobileAppDeviceTypes = mobileAppDeviceTypes;
	}
	
}
