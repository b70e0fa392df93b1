package com.zallador.apigateway.runtime.provider.service;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.pg.common.IAssetManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.service.IProtocol;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

/**
 * Enum Class for delivery protocols supported on Gateway.
 *
 */
public enum Protocols implements IProtocol {
  /**
   * HTTP protocol.
   */
  HTTP("http") {
    @Override
    public String[] getEndpoints(ServiceType type) throws Exception {
      return getGatewayEndpoints(type, "http");
    }
  },
  /**
   * HTTPS protocol.
   */
  HTTPS("https") {
    @Override
    public String[] getEndpoints(ServiceType type) throws Exception {
      return getGatewayEndpoints(type, "https");
    }
  },
  /**
   * Websocket protocol.
   */
  WEBSOCKET("ws") {
    @Override
    public String[] getEndpoints(ServiceType type) throws Exception {
      return getGatewayEndpoints(type, "websocket");
    }
  };

  String name;

  Protocols(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Get the enum for string.
   */
  public static Protocols getEnum(String value) {
    for (Protocols v : values()) {
      // Matching uses the constant name, ignoring case, and not the name field. So "https" and
      // "WebSocket" match, but "ws" does not. A null value matches nothing.
      if (v.toString().equalsIgnoreCase(value)) {
        return v;
      }
    }
    // Thrown without a message for any unmatched value, including null.
    throw new IllegalArgumentException();
  }

  /**
   * Get the gateways endpoints for specified transport.
   * 
   * @param type serviceType
   * @param transport name of the transport whose endpoints are looked up.
   * @return Array of gateways server endpoints for specified delivery protocol.
   */
  public String[] getGatewayEndpoints(ServiceType type, String transport) throws Exception {
    // The property key is built from the transport, e.g. "https" gives "httpsUrls" and "websocket"
    // gives "websocketUrls".
    String propertyUrls = transport + "Urls";
    String[] endpoints = RuntimeHttpUtils.getLoadBalancer(propertyUrls);
    // Asset manager ports are consulted only when the load balancer gives no URLs or an empty
    // array.
    if (endpoints == null || endpoints.length == 0) {
      IAssetManager mgr = (IAssetManager) ConfigProvider.getInstance().getBeanProvider().getBean("isAssetManager");
      endpoints = CollectionUtils.getAsStringArray(mgr.getGatewayEndpointPorts(transport));
    }
    // Only null fails here. An empty array from the asset manager passes through and yields an
    // empty result.
    if (endpoints == null) {
      ILoggingResources log = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(Protocols.class,
          ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
      String msg = log.getLocalizedMessage("0001.0061", new Object[] { transport.toUpperCase() });
      log.logger().info("0001.0061");
      throw new Exception(msg);
    }
    // iterating over endpoints to build the service type specific url
    for (int i = 0; i < endpoints.length; i++) {
      // Each entry is replaced in place with the service type specific URL.
      endpoints[i] = type.getURL(endpoints[i]);
    }
    return endpoints;
  }

}
