/*
 * Response body holding two configuration Settings objects, the preferred extended settings and
 * watt properties and the full set; both start null and are only read through getters.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModelProperty;

public class ExtendedSettingsOutput {
    @ApiModelProperty(value="Administrator can choose their preferred extended settings and watt properties and can modify their values using this field. Also, these settings are the ones that are shown in the API Gateway User Interface by default.")
	private com.zallador.apigateway.api.model.configuration.Settings preferredSettings = null;
	@ApiModelProperty(value="Contains all the extended settings and watt properties.")
    private com.zallador.apigateway.api.model.configuration.Settings allSettings = null;
    public com.zallador.apigateway.api.model.configuration.Settings getAllSettings() {
        return allSettings;
    }
	public com.zallador.apigateway.api.model.configuration.Settings getPreferredSettings() {
		return preferredSettings;
	}
}
