/*
 * Turns a deployment payload into a GraphQLService. It copies identity, transports, version and
 * active state from the GatewayAPI, then compiles the API's SDL definitions into an executable
 * schema using placeholder wiring. Schema errors become a bad-request failure, so invalid SDL
 * never yields a service.
 */
package com.zallador.apigateway.runtime.provider.service.graphql;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.graphql.GqlModelEjector;
import com.zallador.apigateway.api.model.graphql.GraphQLAPI;
import com.zallador.apigateway.runtime.provider.service.manager.AbstractServiceFactory;
import com.zallador.apigateway.runtime.provider.service.rest.RestAPIPolicyHandler;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.service.Service;

import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.TypeDefinitionRegistry;
import graphql.schema.idl.errors.SchemaProblem;

import java.io.Serializable;
import java.util.UUID;

/**
 * Factory class to create instance of {@link GraphQLService}.
 *
 */

public class GraphQLServiceFactory extends AbstractServiceFactory {

  /* Bean name by which GraphQLServiceFactory is registered in bean provider. */
  public static final String BEAN_NAME = "graphqlServiceFactory";
  private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
      .getLoggingResources(RestAPIPolicyHandler.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
  
  @Override
  public Service createService(Serializable input) {
    // Any input other than a GatewayAPI gives null rather than an exception.
    if (!(input instanceof GatewayAPI)) {
      return null;
    }
    GatewayAPI gatewayAPI = (GatewayAPI) input;
    // A missing id is filled with a random UUID written back onto the input, so afterwards the
    // caller's GatewayAPI and the new service share the same id.
    if (gatewayAPI.getId() == null) {
      //If newly added service, then generate UUID(internal).
      String apiId = UUID.randomUUID().toString();
      gatewayAPI.setId(apiId);
    }
    GraphQLService service = new GraphQLService(ServiceType.GRAPHQL, gatewayAPI.getId(), gatewayAPI);
    service.setExposedTransports(getTransports(gatewayAPI, LOG_RES.logger()));
    service.setSystemVersion(gatewayAPI.getSystemVersion());
    service.setActive(gatewayAPI.getIsActive());
    service.setApiId(gatewayAPI.getId());
    // The cast expects a GatewayAPI sent to this factory to hold a GraphQLAPI definition.
    GraphQLAPI graphQLAPI = (GraphQLAPI) gatewayAPI.getApiDefinition();
    TypeDefinitionRegistry registry =
        graphQLAPI.getSdlDefinitions().ejectRegistry(GqlModelEjector.Options.defaultOptions());
    // Interfaces, unions and custom scalars get placeholder wiring from GraphQLUtils, so
    // makeExecutableSchema can build the schema without real resolvers.
    RuntimeWiring runtimeWiring = GraphQLUtils.buildDummyWiring(registry);
    SchemaGenerator schemaGenerator = new SchemaGenerator();
    try {
      GraphQLSchema graphQLSchema = schemaGenerator.makeExecutableSchema(registry, runtimeWiring);
      service.setGraphQLSchema(graphQLSchema);
      return service;
    } catch (SchemaProblem e) {
      // The full exception is logged with its stack trace, but only the first schema problem
      // reaches the caller, as the BadRequestException message.
      LOG_RES.logger().errorStackTrace(e.getMessage(), e);
      String msg = e.getErrors().get(0).getMessage();
      throw new BadRequestException(msg);
    }
  }

  @Override
  public void postCreateService(String axisServiceId) {
    // Not supported for GraphQL services; every call throws.
    throw new UnsupportedOperationException();
  }

}
