/*
 * Carries a request to unpublish APIs from service registries, either as a single UnpublishInfo or
 * as a list for several APIs.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.publishApi.UnpublishInfo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * representation of Service Registry unpublish
 * 
 *
 */
public class InputServiceRegistryUnpublish {

	@ApiModelProperty(value = "This contains the unpublish information for one API. This is used when unpublishing exactly one API from one or more service registries.") 
	private UnpublishInfo unpublishInfo = null;
	
	@ApiModelProperty(value = "This contains the unpublish information for multiple APIs. Required when publishing more than one API from one or more service registries.") 
	private List<UnpublishInfo> unpublishInfos = null;

	/**
	 * Both fields start null and have no setter, so callers must expect null from either getter,
	 * typically when only the other form was sent.
	 */
	public UnpublishInfo getUnpublishInfo() {
		return unpublishInfo;
	}

	public List<UnpublishInfo> getUnpublishInfos() {
		return unpublishInfos;
	}

}
