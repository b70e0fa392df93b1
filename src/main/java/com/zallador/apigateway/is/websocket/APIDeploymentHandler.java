/*
 * Registers and removes WebSocket server endpoints as APIs are deployed and undeployed. For a
 * WebSocket service, deploy builds one endpoint descriptor backed by an APIGWebSocketCreator for
 * that service and registers it under "/" plus each URL alias id the URL aliases manager returns
 * for the API. Undeploy unregisters the same kind of paths. addServerEndpoint and
 * removeServerEndpoint do the same for one path given by the caller. Services of other types are
 * skipped by each method.
 */
package com.zallador.apigateway.is.websocket;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.core.manager.URLAliasesManager;
import com.zallador.is.websocket.api.WmWebSocketEndpoint;
import com.zallador.is.websocket.common.WmWebSocketFactory;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.config.IServerEndpointHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;

public class APIDeploymentHandler implements IDeploymentHandler<Service>, IServerEndpointHandler {

  private static final PGLoggingResources LOG_RES =
      new PGLoggingResources(APIDeploymentHandler.class, ILoggerProvider.LoggingFacility.WEBSOCKET);

  private static final PGLogger logger = LOG_RES.logger();

  @Override
  public boolean handleDeploy(Service service) {
    // The bean is looked up on every call, before the type check, so non-WebSocket services also
    // trigger the lookup.
    URLAliasesManager urlAliasesManager =
        (URLAliasesManager) BeanConfigUtil.getInstance().getBean("urlAliasesManager");
    // For WEBSOCKET APIs
    if (service.getServiceType() == ServiceType.WEBSOCKET) {

      logger.traceString(() -> "WebSocket API Deployment Started. " + "API Name " + service.getApiName()
          + " Version : " + service.getApiVersion() + " id : " + service.getApiId());

      // APIGatewayServerEndPoint
      WmWebSocketEndpoint webSocketServerEndpointDescriptor =
          WmWebSocketFactory.getWebSocketServerEndpoint(new APIGWebSocketCreator(service));

      // Register ServerEndPoint
      for (String urlAliasId : urlAliasesManager.getUrlAliasIdsForApi(service.getApiId())) {
        // One descriptor is shared by all alias paths, so every alias reaches the same creator and
        // service; aliases "a" and "b" register "/a" and "/b".
        WmWebSocketFactory.getWebSocketEndPointManager().registerServerEndPoint("/" + urlAliasId, webSocketServerEndpointDescriptor); //NOSONAR
      }

      logger.traceString("WebSocket API Deployment Completed");
    }
    // Returns true whether or not the service was a WebSocket API.
    return true;
  }

  @Override
  public void handleUndeploy(Service service, boolean shuttingDown) {
    URLAliasesManager urlAliasesManager =
        (URLAliasesManager) BeanConfigUtil.getInstance().getBean("urlAliasesManager");
    // Unlike handleDeploy, a null service is tolerated here and does nothing.
    if (service != null && service.getServiceType() == ServiceType.WEBSOCKET) {

      logger.traceString(() -> "WebSocket API Deployment Started. " + "API Name " + service.getApiName()
          + " Version : " + service.getApiVersion() + " id : " + service.getApiId());

      // Remove ServerEndPoint
      for (String urlAliasId : urlAliasesManager.getUrlAliasIdsForApi(service.getApiId())) {
        // Paths are rebuilt from the alias ids returned at undeploy time, so they match the
        // registered ones only if the manager still returns the ids used at deploy.
        WmWebSocketFactory.getWebSocketEndPointManager().unregisterServerEndPoint("/" + urlAliasId);
      }
      logger.traceString("WebSocket API UnDeployment Completed");
    }
  }

  /**
   * The endpoint path is used exactly as given, with no "/" prefix added, so callers pass the full
   * path.
   */
  public void addServerEndpoint(Service service, String serverEndpoint) {
    if (service != null && service.getServiceType() == ServiceType.WEBSOCKET) {

      logger.traceString(() -> "WebSocket adding server endpoint. " + "API Name " + service.getApiName()
          + " Version : " + service.getApiVersion() + " id : " + service.getApiId()
          + " server Endpoint : " + serverEndpoint);

      // APIGatewayServerEndPoint
      WmWebSocketEndpoint webSocketServerEndpointDescriptor =
          WmWebSocketFactory.getWebSocketServerEndpoint(new APIGWebSocketCreator(service));

      // Register ServerEndPoint
      WmWebSocketFactory.getWebSocketEndPointManager().registerServerEndPoint(serverEndpoint,
          webSocketServerEndpointDescriptor);

      logger.traceString("WebSocket added server endpoint");
    }
  }

  public void removeServerEndpoint(Service service, String serverEndpoint) {
    if (service != null && service.getServiceType() == ServiceType.WEBSOCKET) {

      logger.traceString(() -> "WebSocket removing server endpoint. " + "API Name " + service.getApiName()
          + " Version : " + service.getApiVersion() + " id : " + service.getApiId()
          + " server Endpoint : " + serverEndpoint);

      // Only this exact path is removed; alias paths registered at deploy stay in place.
      WmWebSocketFactory.getWebSocketEndPointManager().unregisterServerEndPoint(serverEndpoint);

      logger.traceString("WebSocket removed server endpoint");
    }
  }

}
