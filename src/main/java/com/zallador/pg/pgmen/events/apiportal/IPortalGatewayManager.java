/*
 * Declares how registered API portal gateways are created, updated, read, deleted and listed, plus
 * reading a portal's communities and registering a cluster notifier. APIPortalEventSender calls
 * getAllPortalGateways to find where each event goes.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.apigateway.core.cluster.ICluster;
import com.zallador.apigateway.model.PortalCommunities;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.pg.api.IBaseManager;
import java.util.Collection;
import java.util.List;

/**
 * The API portals this gateway is registered with.
 */
public interface IPortalGatewayManager extends IBaseManager {

    PortalGateway createPortalGateway(PortalGateway portalGateway) throws Exception;

    PortalGateway updatePortalGateway(PortalGateway portalGateway) throws Exception;

    PortalGateway getPortalGateway(String portalGatewayId) throws Exception;

    void deletePortalGateway(String portalGatewayId) throws Exception;

    Collection<PortalGateway> getAllPortalGateways() throws Exception;

    List<PortalCommunities> readCommunities(PortalGateway portalGateway);

    void registerClusterNotifier(ICluster notifier);
}
