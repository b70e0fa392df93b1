/*
 * Represents a WebSocket API as a gateway service. Its only real output is the list of gateway
 * endpoint URLs, built from the websocket protocol's base endpoints plus the URL-encoded API name
 * and user version. The endpoint handler, default policy scope, runtime scope, the in, out and
 * fault sequences, and the resource ID all return null, so callers must accept null from each of
 * them.
 */
package com.zallador.apigateway.runtime.provider.service.websocket;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.runtime.provider.service.AbstractService;
import com.zallador.apigateway.runtime.provider.service.Protocols;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.config.endpoints.address.IEndpointHandler;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.synapse.MessageContext;

/**
 * The Class WebSocketProxyService.
 */
public class WebSocketProxyService extends AbstractService
{
    /** The Constant WEBSOCKET. */
    private static final String WEBSOCKET = "websocket";

    
    /**
     * Instantiates a new web socket service.
     *
     * @param serviceType the service type
     * @param apiId the api id
     * @param gatewayAPI the gateway api
     */
    public WebSocketProxyService(final ServiceType serviceType,final String apiId,final GatewayAPI gatewayAPI)
    {
        // The service type, API id and GatewayAPI are all kept by the superclass.
        super(serviceType, apiId, gatewayAPI);
        
    }
    
    /**
     * @see com.zallador.apigateway.runtime.provider.service.AbstractService#getEndPointHandler()
     */
    @Override
    public IEndpointHandler getEndPointHandler () 
    {
        // Returns null, so this service supplies no endpoint handler.
        return null;
    }

    /**
     * @throws Exception 
     * @see com.zallador.pg.service.Service#getGatewayEndpoints()
     */
    @Override
    public String[] getGatewayEndpoints() throws Exception
    {
        final ArrayList<String> endpoint = new ArrayList<String>();
        // Looks up the protocol registered under "websocket" and asks it for the endpoints used by
        // WEBSOCKET services.
        final Protocols protocol = Protocols.getEnum(WEBSOCKET);
        String[] endPoints = protocol.getEndpoints(ServiceType.WEBSOCKET);
        for (String ep : endPoints)
        {
            // Each base endpoint gains "/" + encoded API name + "/" + encoded user version. For
            // example, base E, name Orders and version 2 give E/Orders/2, provided encoding leaves
            // those plain characters unchanged.
            ep = ep + "/" + CommonUtils.encodeUrl(getApiName())
                            + "/" + CommonUtils.encodeUrl(getUserVersion());
            endpoint.add(ep);
        }
        // Sorted in natural String order, so the result order does not depend on the order the
        // protocol returns.
        Collections.sort(endpoint);
        return CollectionUtils.getAsStringArray(endpoint);
    }

    /**
     * @see com.zallador.pg.service.IPolicyScopeProvider#getDefaultPolicyScope()
     */
    @Override
    public PolicyScope getDefaultPolicyScope ( )
    {
        // Returns null, so there is no default policy scope.
        return null;
    }

    /**
     * @see com.zallador.pg.service.IPolicyScopeProvider#getScopeForCurrentInvoke(org.apache.synapse.MessageContext)
     */
    @Override
    public RuntimeScope getScopeForCurrentInvoke (  final MessageContext msgContext )
    {
        // Returns null, so no runtime scope is resolved for an invocation.
        return null;
    }

    /**
     * @see com.zallador.pg.service.IPolicyScopeProvider#getInsequenceForCurrentInvoke(org.apache.synapse.MessageContext)
     */
    @Override
    public IPolicySequence getInsequenceForCurrentInvoke (  final MessageContext msgContext )
    {
        return null;
    }

    /**
     * @see com.zallador.pg.service.IPolicyScopeProvider#getOutsequenceForCurrentInvoke(org.apache.synapse.MessageContext)
     */
    @Override
    public IPolicySequence getOutsequenceForCurrentInvoke (  final MessageContext msgContext)
    {
        return null;
    }

    /**
     * @see com.zallador.pg.service.IPolicyScopeProvider#getFaultsequenceForCurrentInvoke(org.apache.synapse.MessageContext)
     */
    @Override
    public IPolicySequence getFaultsequenceForCurrentInvoke (  final MessageContext msgContext)
    {
        return null;
    }

    /**
     * @see com.zallador.pg.service.Service#getResourceID()
     */
    @Override
    public String getResourceID ()
    {
        // Returns null, so this service has no resource ID.
        return null;
    }
}
