/*
 * Represents a deployed GraphQL API at runtime: it carries the executable schema built by the
 * factory, reports the gateway URLs where the API is reachable, and checks each incoming call
 * before dispatch. Endpoint lookup walks the API's transports, maps each to a Protocols constant
 * and gathers the GRAPHQL URLs it yields. Request validation accepts only GET and POST on the
 * API's single root path and records the method on the GraphQL message context. Policy sequences
 * always come from the target in-line sequences, whatever the message.
 */
package com.zallador.apigateway.runtime.provider.service.graphql;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.runtime.provider.service.AbstractService;
import com.zallador.apigateway.runtime.provider.service.Protocols;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.endpoints.address.IEndpointHandler;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.graphql.GraphQLMessageContext;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.utils.CollectionUtils;

import graphql.schema.GraphQLSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * Implementation of Service interface for GraphQL based services.
 *
 */
public class GraphQLService extends AbstractService {

  private static final String HTTP = "http";
  /**
   * Set by the factory once the SDL has been turned into an executable schema; null until then.
   */
  private GraphQLSchema graphQLSchema;

  /**
   * Public constructor.
   */
  public GraphQLService(ServiceType serviceType, String apiID, GatewayAPI gatewayAPI) {
    super(serviceType, apiID, gatewayAPI);
  }

  /**
   * Getter of graphQLSchema.
   * 
   * @return GraphQLSchema instance for SDL formatted schema
   */
  public GraphQLSchema getGraphQLSchema() {
    return graphQLSchema;
  }

  /**
   * Setter of graphQLSchema
   */
  public void setGraphQLSchema(GraphQLSchema graphQLSchema) {
    this.graphQLSchema = graphQLSchema;
  }


  public IEndpointHandler getEndPointHandler() {
    // The handler bean is looked up on every call rather than held in a field.
    return (IEndpointHandler) ConfigProvider.getInstance().getBeanProvider().getBean("pgHttpEndpointHandler");
  }

  public String[] getGatewayEndpoints() throws Exception {
    List<String> endpoint = new ArrayList<String>();
    // With no transports configured, "http" is added to the service's own transport list, so the
    // default stays in place for later calls.
    if (getTransports().isEmpty()) {
      getTransports().add(HTTP);
    }
    Exception e = null;
    for (String transports : getTransports()) {
      // Matches the transport against the enum constant names ignoring case, so "http", "https"
      // and "websocket" resolve; any other value throws IllegalArgumentException outside the try
      // and ends the whole lookup.
      Protocols protocol = Protocols.getEnum(transports);
      try {
        String[] endPoints = protocol.getEndpoints(ServiceType.GRAPHQL);
        for (String ep : endPoints) {
          endpoint.add(determineEndpoint(ep));
        }
      } catch (Exception e1) {
        // A failing transport does not stop the loop; only the most recent failure is kept.
        e = e1;
      }
    }
    // The kept failure is rethrown only if no transport produced any URL. Example: with transports
    // http and https, if http fails and https yields two URLs, those two URLs are returned and the
    // error is dropped.
    if (endpoint.isEmpty() && e != null) {
      throw e;
    }
    // Sorting gives an order that does not depend on the order of the transports.
    Collections.sort(endpoint);
    return CollectionUtils.getAsStringArray(endpoint);
  }


  public PolicyScope getDefaultPolicyScope() {
    return null;
  }

  public RuntimeScope getScopeForCurrentInvoke(MessageContext ctx) {
    return null;
  }

  /**
   * The message context is not read; every call gets the same target in-line sequence, and the out
   * and fault variants below work the same way.
   */
  public IPolicySequence getInsequenceForCurrentInvoke(MessageContext ctx) {
    return getTargetInLineInSequence();
  }

  public IPolicySequence getOutsequenceForCurrentInvoke(MessageContext ctx) {
    return getTargetInLineOutSequence();
  }

  public IPolicySequence getFaultsequenceForCurrentInvoke(MessageContext ctx) {
    return getTargetInLineFaultSequence();
  }

  @Override
  public String getResourceID() {
    return null;
  }

  @Override
  public void validateResource(MessageContext context, ServiceFinderMatch finderMatch, String incomingOperation)
      throws Exception {
    // Any method other than GET or POST is rejected with 405 before the path is checked. The
    // accepted method is later stored lowercased with the English locale, so "GET" becomes "get"
    // under any default locale.
    if (!"get".equalsIgnoreCase(incomingOperation) && !"post".equalsIgnoreCase(incomingOperation)) {
      throwException(context, 405, "Method not allowed : " + incomingOperation);
    }
    String resourcePath = finderMatch.getResourcePath(false);
    // A GraphQL API exposes a single endpoint, so any resource path beyond the API path ("/") gets 404.
    if (StringUtils.isNotEmpty(resourcePath) && !"/".equals(resourcePath)) {
      throwException(context, 404, "Resource " + resourcePath + " not found");
    }
    ((GraphQLMessageContext) context).setMethodType(incomingOperation.toLowerCase(Locale.ENGLISH));
  }
}
