/*
 * Sends a PUT with the request's payload as a string body through the server manager bean, then
 * builds the gateway response from the portal response found in the call's result. The target is a
 * delegator endpoint whose definition holds only the uri, and the method is fixed to PUT.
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

public class PutRestRequest extends ApiGatewayRestRequest {
	@Override
	public ApiGatewayRestResponse execute() {
		// An empty string is sent when there is no payload, and a non-String payload fails the
		// cast.
		String payloadString = "";

		// Here preexecute runs before the cast, so a non-String payload fails only after it has
		// run, whereas POST casts first.
		preexecute();
		if (payload != null) {
			payloadString = (String) payload;
		}
		// The server manager is fetched from the bean registry on every call, not kept in a field.
		ServerManager serverManager = (ServerManager) BeanConfigUtil.getInstance().getBean("serverManager");
		BaseEndpoint targetEndpoint = new DelegatorEndpoint();
		targetEndpoint.setHttpMethod(MethodType.PUT);
		EndpointDefinition definition = new EndpointDefinition();
		definition.setAddress(uri);
		targetEndpoint.setDefinition(definition);

		logger.debugString(String.format("Executing PUT request on target :%s with payload:%s", uri, payloadString));
		// Unlike the multipart POST branch, this call always passes content type and accept along
		// with the string body.
		IData idata = serverManager.invokeTargetEndpoint(targetEndpoint, payloadString, contentType, accept,
				credentials, httpHeaders);
		// The portal response is read from the "response" key of the result.
		APIPortalResponse apiPortalResponse = (APIPortalResponse) IDataUtil.get(idata.getCursor(), "response");
		logger.debugString(String.format("PortalResponse status for PUT request :%s ", apiPortalResponse.getStatus()));
		return new ApiGatewayResponseBuilder(apiPortalResponse).build();
		
	}
}
