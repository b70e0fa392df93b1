/*
 * Request body carrying one configuration Settings object, the administrator's preferred extended
 * settings and watt properties; it starts null and is only exposed through a getter.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import io.swagger.annotations.ApiModelProperty;

public class ExtendedSettingsInput {
    @ApiModelProperty(value="Administrator can choose their preferred extended settings and watt properties and can modify their values using this field. Also, these settings are the ones that are shown in the API Gateway User Interface by default.")
    private com.zallador.apigateway.api.model.configuration.Settings preferredSettings = null;
    public com.zallador.apigateway.api.model.configuration.Settings getPreferredSettings() {
        return preferredSettings;
    }
	
	
}
