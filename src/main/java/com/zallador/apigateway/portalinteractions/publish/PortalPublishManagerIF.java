/*
 * Contract for creating a REST request builder aimed at a portal gateway's external API portal,
 * letting callers look up the implementation bean by this type.
 */
package com.zallador.apigateway.portalinteractions.publish;

import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestMethod;
import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestRequestBuilder;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;

public interface PortalPublishManagerIF {

    ApiGatewayRestRequestBuilder generateRestRequestBuilderForApiPortal(String portalGatewayId, ApiGatewayRestMethod method, Object payload, String pathParam)
            throws ApiGatewayPublishException;

}
