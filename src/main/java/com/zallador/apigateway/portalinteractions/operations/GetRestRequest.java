/*
 * Sends a GET to the stored URI. It points a DelegatorEndpoint at the URI, invokes it through the
 * serverManager bean with no body, then wraps the APIPortalResponse found under "response" in an
 * ApiGatewayRestResponse.
 */
package com.zallador.apigateway.portalinteractions.operations;

import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayResponseBuilder;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestRequest;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestResponse;
import com.zallador.pg.config.endpoints.DelegatorEndpoint;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.address.ServerManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.response.APIPortalResponse;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import org.apache.synapse.endpoints.EndpointDefinition;

public class GetRestRequest extends ApiGatewayRestRequest {

	/**
	 * execute reads the method from this field instead of a fixed constant, so a subclass that
	 * assigns another MethodType sends that method through the same code.
	 */
	protected MethodType type = MethodType.GET;

	@Override
	public ApiGatewayRestResponse execute() {
		preexecute();
		ServerManager serverManager = (ServerManager) BeanConfigUtil.getInstance().getBean("serverManager");
		BaseEndpoint targetEndpoint = new DelegatorEndpoint();

		targetEndpoint.setHttpMethod(type);
		EndpointDefinition definition = new EndpointDefinition();
		definition.setAddress(uri);
		targetEndpoint.setDefinition(definition);

		logger.debugString(String.format("Executing GET request on target :%s ", uri));

		// Content type, accept, basic-auth bytes and headers are passed on; headers may be null
		// when none were added in the builder.
		IData idata = serverManager.invokeTargetEndpoint(targetEndpoint, null, contentType, accept, credentials,
				httpHeaders);
		// The status logged next comes from this object, so the result must carry it under
		// "response".
		APIPortalResponse apiPortalResponse = (APIPortalResponse) IDataUtil.get(idata.getCursor(), "response");
		logger.debugString(String.format("PortalResponse status for GET request :%s ", apiPortalResponse.getStatus()));
		return new ApiGatewayResponseBuilder(apiPortalResponse).build();

	}
}
