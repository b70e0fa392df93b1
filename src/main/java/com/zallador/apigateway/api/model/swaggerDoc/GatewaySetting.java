/*
 * Holder for two Settings objects, the preferred extended and watt settings and all available
 * ones, each with a getter and setter.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModelProperty;

public class GatewaySetting {
    @ApiModelProperty(value="Contains the preferred extended and watt settings.", name = "preferredSettings")
	private Settings preferredSettings;
	@ApiModelProperty(value="Contains all the extended and watt settings available in APIGateway.", name = "allSettings")
	private Settings allSettings;
	public Settings getPreferredSettings() {
		return preferredSettings;
	}
	public void setPreferredSettings(Settings preferredSettings) {
		this.preferredSettings = preferredSettings;
	}
	public Settings getAllSettings() {
		return allSettings;
	}
	public void setAllSettings(Settings allSettings) {
		this.allSettings = allSettings;
	}
}
