/*
 * Chooses a service factory for a service type string by testing it against five fixed names in
 * order, returning a new factory object on every call. It keeps no state, and an unmatched or null
 * type yields null.
 */
package com.zallador.apigateway.runtime.provider.service.manager;

import com.zallador.apigateway.runtime.provider.service.IServiceFactoryProvider;
import com.zallador.apigateway.runtime.provider.service.graphql.GraphQLServiceFactory;
import com.zallador.apigateway.runtime.provider.service.odata.ODataServiceFactory;
import com.zallador.apigateway.runtime.provider.service.rest.RestServiceFactory;
import com.zallador.apigateway.runtime.provider.service.soap.PGServiceFactory;
import com.zallador.apigateway.runtime.provider.service.websocket.WebSocketServiceFactory;

/**
 * The Class ServiceFactoryProvider which produces {@link ServiceFactory}
 * depending on the type of service
 *
 * @see ServiceType
 *
 */
public class ServiceFactoryProvider implements IServiceFactoryProvider {

    private static final String REST = "rest";
    private static final String SOAP = "soap";
    private static final String WEBSOCKET = "websocket";
    private static final String ODATA = "odata";
    private static final String GRAPHQL = "graphql";

    @Override
    public ServiceFactory getServiceFactory(String type) {
      // Rest and soap match case-sensitively, so "REST" passes every check and ends in null;
      // calling equals on the constant keeps a null type from throwing.
      if(REST.equals(type)) {
        return new RestServiceFactory();
      } else if(SOAP.equals(type)) {
        return new PGServiceFactory();
      } else if(WEBSOCKET.equalsIgnoreCase(type)) {
        return new WebSocketServiceFactory();
      }else if(ODATA.equalsIgnoreCase(type)) {
        return new ODataServiceFactory();
      } else if (GRAPHQL.equalsIgnoreCase(type)) {
        return new GraphQLServiceFactory();
      }
      else {
        return null;
      }

    }

}
