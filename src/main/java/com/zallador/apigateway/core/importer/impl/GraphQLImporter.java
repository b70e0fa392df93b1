/*
 * Turns a GraphQL SDL schema, given as inline text or fetched from a URL or extracted file, into a
 * GraphQLGatewayAPI of type GRAPHQL. parse checks any URL against the denied-IP check and gets a
 * TypeDefinitionRegistry from retrieveTypeDefinitionRegistry. It then rejects schemas that declare
 * a subscription, wraps the registry in GqlSDLDefinitions on a GraphQLAPI and hands it to the
 * inherited getAsAPI. Fetched schema text is written back into the ImporterContext, so the base
 * schema set afterwards holds the downloaded text.
 */
package com.zallador.apigateway.core.importer.impl;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.graphql.GqlSDLDefinitions;
import com.zallador.apigateway.api.model.graphql.GraphQLAPI;
import com.zallador.apigateway.core.api.apis.GraphQLGatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import graphql.GraphQLError;
import graphql.language.ObjectTypeDefinition;
import graphql.language.OperationTypeDefinition;
import graphql.language.SchemaDefinition;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.TypeDefinitionRegistry;
import graphql.schema.idl.errors.SchemaProblem;

import io.swagger.models.auth.AuthorizationValue;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class GraphQLImporter extends AbstractAPIImporter {
  private static final LogUtils LOG_UTILS = new LogUtils(GraphQLImporter.class,
      ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
  private static final PGLogger LOGGER = LOG_UTILS.getLogger();
  private static final String VALID = "valid";
  private static final String SUBSCRIPTION = "Subscription";


  @Override
  public GraphQLGatewayAPI parse(ImporterContext importerContext) throws Exception {
    LOGGER.debugString(() -> "Parsing GraphQL API");
    String inputType = "file";
    // inputType and action only feed the arguments of the 0001.0085 message; they switch to "url"
    // and "reachable" when a URL is given.
    String action = VALID;
    String url = importerContext.getUrl();
    if (url != null) {
      LOGGER.debugString(() -> "API to be fetched from URL - " + url);
      inputType = "url";
      action = "reachable";
      // A denied URL is passed to logAndThrowException as a bad request, ahead of the fetch done
      // in retrieveTypeDefinitionRegistry.
      if (BaseCommonUtils.isIPDenied(url)) {
        LOG_UTILS.logAndThrowException("0001.0152", new Object[]{url}, "info", "badRequest");
      }
    }
    TypeDefinitionRegistry typeDefinitionRegistry = null;
    try {
      typeDefinitionRegistry = retrieveTypeDefinitionRegistry(importerContext);
    } catch (SchemaProblem e) {
      String msgKey = "0001.0032";
      LOG_UTILS.logMessage(msgKey, new Object[]{e.getMessage()}, "error");
      String msg = LOG_UTILS.getLOG_RES().getLocalizedMessage(msgKey,
          new Object[]{e.getErrors().get(0).getMessage()});
      throw new BadRequestException(msg);
    } catch (Exception e) {
      LOG_UTILS.logAndThrowException("0001.0032", new Object[]{e.getMessage()}, "error",
              "badRequest");
    }
    // Reached with a null registry only if the generic catch above did not throw; the message
    // reports the operation, the input kind and the expected state.
    if (typeDefinitionRegistry == null) {
      LOG_UTILS.logAndThrowException("0001.0085", new Object[]{importerContext.getOperation(),
          "swagger " + inputType, action}, "info", "badRequest");
    }
    checkSubscriptionOpNotExists(typeDefinitionRegistry);
    GraphQLAPI graphQLAPI = new GraphQLAPI();
    // Must follow retrieveTypeDefinitionRegistry, which stores fetched content into the context's
    // API definition.
    graphQLAPI.setBaseSchema(importerContext.getApiDefinition());
    GqlSDLDefinitions gqlSDLDefinitions = new GqlSDLDefinitions();
    gqlSDLDefinitions.injectRegistry(typeDefinitionRegistry);
    graphQLAPI.setSdlDefinitions(gqlSDLDefinitions);
    LOGGER.debugString(() -> "GraphQL schema definitions imported: " + gqlSDLDefinitions);
    GraphQLGatewayAPI graphQLGatewayAPI = new GraphQLGatewayAPI();
    getAsAPI(importerContext, graphQLAPI, graphQLGatewayAPI);
    graphQLGatewayAPI.setType(ServiceType.GRAPHQL.name());
    return graphQLGatewayAPI;
  }
  

  private TypeDefinitionRegistry retrieveTypeDefinitionRegistry(ImporterContext importerContext)
      throws Exception {
    // Sets the JVM-wide debugParser system property to "true" when it is unset; an existing value
    // is left as is.
    String debugParser = System.getProperty("debugParser");
    if (debugParser == null) {
      System.setProperty("debugParser", "true");
    }
    String apiDefinition = importerContext.getApiDefinition();
    String schemaContent = null;
    // An inline definition wins over a URL or extracted file; with neither, schemaContent stays
    // null and is passed to the parser as is.
    if (StringUtils.isNotEmpty(apiDefinition)) {
      LOGGER.debugString(() -> "Creating GraphQL API Definition");
      schemaContent = apiDefinition;
    } else if (importerContext.getUrl() != null
        || importerContext.getExtractedFileLocation() != null) {
      LOGGER.debugString(() -> "Creating GraphQL API Definition from URL");
      String url = getAsURL(importerContext);
      AuthorizationValue authValue = importerContext.getAuthorizationValue();
      String authHeaderValue = (authValue != null) ? authValue.getValue() : null;
      schemaContent = FileUtil.getUrlContent(url, authHeaderValue,
          LOG_UTILS, importerContext.getOperation());
      importerContext.setApiDefinition(schemaContent);
    }
    SchemaParser schemaParser = new SchemaParser();
    TypeDefinitionRegistry typeDefinitionRegistry = schemaParser.parse(schemaContent);
    LOGGER.debugString(() -> "GraphQL schema is parsed");
    return typeDefinitionRegistry;
  }

  /**
   * Rejects the schema if it declares a subscription in either form: a schema block with a
   * subscription operation, e.g. schema { subscription: Events }, or an object type named
   * Subscription even without a schema block. Both checks run, and either one sets the flag.
   */
  private void checkSubscriptionOpNotExists(TypeDefinitionRegistry registry) throws Exception {
    if (registry == null) {
      return;
    }
    boolean subscriptionPresent = false;
    Optional<SchemaDefinition> schemaDefinition = registry.schemaDefinition();
    if (schemaDefinition.isPresent()) {
      List<OperationTypeDefinition> operationTypeDefinitions =
          schemaDefinition.get().getOperationTypeDefinitions();
      // Operation names are matched case-sensitively against lowercase "subscription", while the
      // type lookup below uses the capitalised name.
      Optional<OperationTypeDefinition> subscriptionOp =
          operationTypeDefinitions.stream().filter(otd ->
              otd.getName().equals(SUBSCRIPTION.toLowerCase(Locale.ENGLISH))).findFirst();
      if (subscriptionOp.isPresent()) {
        subscriptionPresent = true;
      }
    }
    Optional<ObjectTypeDefinition> subscriptionObj =
        registry.getType(SUBSCRIPTION, ObjectTypeDefinition.class);
    if (subscriptionObj.isPresent()) {
      subscriptionPresent = true;
    }
    if (subscriptionPresent) {
      LOG_UTILS.logAndThrowException("0001.0207", new Object[0], "info", "badRequest");
    }
  }

}
