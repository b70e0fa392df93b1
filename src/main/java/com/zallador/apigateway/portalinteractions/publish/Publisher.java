/*
 * Base for classes that send JSON requests to an API portal through a gateway and record what the
 * portal returns. A request is built by the portal publish manager from the gateway id, method,
 * payload and URI fragment, then given a JSON content type and any query parameters before it is
 * executed. readResponse turns a successful body into the id carried by PortalResponse. Managers
 * are fetched by bean name on each call, so subclasses hold no shared state here.
 */
package com.zallador.apigateway.portalinteractions.publish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.managers.PortalDeploymentManager;
import com.zallador.apigateway.managers.PortalGatewayManager;
import com.zallador.apigateway.model.MediaType;
import com.zallador.apigateway.model.PortalDeploymentEntry;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestMethod;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestRequestBuilder;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestResponse;
import com.zallador.apigateway.portalinteractions.data.PortalResponse;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public abstract class Publisher {

	protected ApiGatewayRestResponse fireReq(String payload, String gatewayId, String uriFragment,
			ApiGatewayRestMethod method) throws ApiGatewayPublishException, IOException {
		// Delegates with no query parameters, so the forEach in the overload adds nothing.
		return fireReq(payload, gatewayId, uriFragment, method, Collections.EMPTY_MAP);
	}

	protected ApiGatewayRestResponse fireReq(String payload, String gatewayId, String uriFragment,
			ApiGatewayRestMethod method, Map<String, String> queryParam)
					throws ApiGatewayPublishException, IOException {
		ApiGatewayRestRequestBuilder builder = getPortalPublishManager().generateRestRequestBuilderForApiPortal(
				gatewayId, method, payload,
				uriFragment);

		builder.addContentType(MediaType.APPLICATION_JSON_TYPE);
		// Each map entry becomes one query parameter; an empty map adds none, and a null map would
		// throw NullPointerException here.
		queryParam.forEach((parm, parmv) -> builder.addQueryParam(parm, parmv));
		return builder.build().execute();
	}

	protected String readResponse(ApiGatewayRestResponse response)
			throws IOException {
		// Only codes 200 to 299 are parsed; any other, such as 404 or 500, returns null, so
		// callers must check for null.
		if (response.getCode() >= 200 && response.getCode() < 300) {
			// read the response
			String responseData = new String(response.getData(), Utils.getAPIGatewayCharsetEncoding());
			// A body that does not bind to PortalResponse makes readValue throw, and that surfaces
			// as IOException.
			PortalResponse portalResponse = new ObjectMapper().readValue(responseData, PortalResponse.class);
			return portalResponse.getId();
		}
		return null;
	}

	protected PortalPublishManager getPortalPublishManager() {
		// Looked up on every call rather than cached; the cast throws ClassCastException if the
		// bean under this name has another type.
		return (PortalPublishManager) BeanConfigUtil.getInstance().getBean("portalPublishManager");

	}

	protected PortalGatewayManager getPortalGatewayManager() {
		return (PortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");

	}

	public void updateDeploymentMap(String gatewayId, String portalRefId, String providerId) {
		// Records the link between a gateway deployment, its portal reference and its provider.
		getPortalDeploymentMapManager().store(new PortalDeploymentEntry(gatewayId, portalRefId, providerId));

	}

	protected PortalDeploymentManager getPortalDeploymentMapManager() {
		return (PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");

	}

}
