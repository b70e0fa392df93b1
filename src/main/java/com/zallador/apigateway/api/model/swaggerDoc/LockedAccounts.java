/*
 * Holds an array of locked user account names, exposed through a single getter and with no setter.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModelProperty;

public class LockedAccounts {
	@ApiModelProperty(value = "Comma separated list of user accounts which are locked.")
	private String[] lockedAccounts;

	public String[] getLockedAccounts() {
		return lockedAccounts;
	}
}
