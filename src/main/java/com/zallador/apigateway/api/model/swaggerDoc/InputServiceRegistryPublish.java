/*
 * Carries a request to publish APIs to service registries, either as a single PublishPayload or as
 * a list of them for several APIs.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.publishApi.PublishPayload;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * representation of Service Registry publish
 * 
 *
 */
public class InputServiceRegistryPublish {

	@ApiModelProperty(value = "This contains the publish information for one API. This is used when publishing exactly one API to one or more service registries.")
	private PublishPayload publishInfo = null;

	@ApiModelProperty(value = "This contains the publish information for multiple APIs. Required when publishing more than one API to one or more service registries.")
	private List<PublishPayload> publishInfos = null;

	/**
	 * Both fields start null and have no setter, so each getter can return null, including when
	 * only the other form was supplied.
	 */
	public PublishPayload getPublishInfo() {
		return publishInfo;
	}

	public List<PublishPayload> getPublishInfos() {
		return publishInfos;
	}

}
