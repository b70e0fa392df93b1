/*
 * Sends a POST to the stored URI and wraps the portal's reply. It takes one of two paths through
 * the serverManager bean. For a multipart content type it uploads the file bytes. Otherwise it
 * sends the payload as a string with the content type and accept values. Either way the
 * APIPortalResponse under "response" becomes an ApiGatewayRestResponse.
 */
package com.zallador.apigateway.portalinteractions.operations;

import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.model.MediaType;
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

public class PostRestRequest extends ApiGatewayRestRequest {

	@Override
	public ApiGatewayRestResponse execute() {
		// A null payload is sent as an empty string body; a non-String payload fails the cast
		// below.
		String payloadString = "";
		if (payload != null) {
			payloadString = (String) payload;
		}

		// Here the payload is converted before preexecute, the reverse of the PATCH order; neither
		// step depends on the other.
		preexecute();
		ServerManager serverManager = (ServerManager) BeanConfigUtil.getInstance().getBean("serverManager");
		BaseEndpoint targetEndpoint = new DelegatorEndpoint();
		targetEndpoint.setHttpMethod(MethodType.POST);
		EndpointDefinition definition = new EndpointDefinition();
		definition.setAddress(uri);
		targetEndpoint.setDefinition(definition);

		logger.debugString(String.format("Executing POST request on target :%s with payload:%s", uri, payloadString));
		IData idata = null;
		APIPortalResponse apiPortalResponse = null;
		// The content-type string must equal the multipart media type exactly for the file-upload
		// path to run.
		if (MediaType.MULTIPART_FORM_DATA.getMediaType().equals(contentType)) {
			try {
				// This overload takes only the file bytes, credentials and headers; the string
				// payload, content type and accept are not passed.
				idata = serverManager.invokeTargetEndpoint(targetEndpoint, fileByteArray, credentials,
						httpHeaders);
				apiPortalResponse = (APIPortalResponse) IDataUtil.get(idata.getCursor(), "response");
			} catch (Exception e) {
				// The failure message is logged at debug level and the same exception is rethrown
				// unchanged.
				logger.debugString("Exception occured during portal communication: " + e.getMessage());
				throw e;
			}

		} else {
			idata = serverManager.invokeTargetEndpoint(targetEndpoint, payloadString, contentType, accept,
					credentials, httpHeaders);
			apiPortalResponse = (APIPortalResponse) IDataUtil.get(idata.getCursor(), "response");
		}

		// Both branches must leave a non-null response here, as its status is read for the log.
		logger.debugString(String.format("PortalResponse status for POST request :%s ", apiPortalResponse.getStatus()));

		return new ApiGatewayResponseBuilder(apiPortalResponse).build();
	}
}
