/*
 * Request body for publishing APIs to integration servers: publishInfo carries one API's
 * PublishPayload, publishInfos a list for several APIs, per the field annotations. Both start null
 * and have only getters, so callers must handle either being absent.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.publishApi.PublishPayload;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class InputIntegrationServerPublish {
	
    @ApiModelProperty("This contains the publish information for one API. This is used when publishing exactly one API to one or more integration servers.")
	private PublishPayload publishInfo = null;
    @ApiModelProperty("This contains the publish information for multiple APIs. Required when publishing more than one API to one or more integration servers.")
    private List<PublishPayload> publishInfos = null;
    public PublishPayload getPublishInfo() {
        return publishInfo;
    }
    public List<PublishPayload> getPublishInfos() {
        return publishInfos;
    }
}
