/*
 * Holds the master password expiry interval as a day count kept in text form.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "MasterPasswordExpiryInterval", description = "The expiration interval is a recommended time between master password changes."
		+ "The default expiration interval for a master password is 90 days."
		+ "After the expiration date,API Gateway will continue to operate using the existing password indefinitely.")
public class MasterPasswordExpiryInterval {
	@ApiModelProperty(name = "expireInterval", value = "This interval(in days) specifies the time after which the master password would expire")
	public String expireInterval;

	public String getExpireInterval() {
		return expireInterval;
	}

	public void setExpireInterval(String value) {
		this.expireInterval = value;
	}
}
