/*
 * Converts a stored gateway API whose definition is a RestAPI into the portal's RestService model.
 * The public generate(List) builds the service, then adds policies, attachments and endpoints. The
 * private generate() maps service-level data, each enabled path into a Resource, the components
 * and the global parameters. Each path's enabled operations become RestMethods with parameters,
 * request bodies, responses, callbacks and scopes. Component definitions are stored in
 * PortalOpenAPIObjectMappers.ComponentHolder before paths are mapped, and a failure while mapping
 * a path or operation is logged and rethrown as an IllegalStateException naming the failing id.
 */
package com.zallador.apigateway.acdl.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zallador.apigateway.acdl.base.AbstractModelGenerator;
import com.zallador.apigateway.acdl.rest.mappers.PortalOpenAPIObjectMappers;
import com.zallador.apigateway.acdl.rest.mappers.PortalRESTObjectMappers;
import com.zallador.apigateway.acdl.rest.mappers.PortalRESTParameterMapper;
import com.zallador.apigateway.acdl.rest.mappers.PortalRESTPropertiesMapper;
import com.zallador.apigateway.acdl.utils.SchemaDefnResolver;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.rest.Operation;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.Response;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.StringSchemaModel;
import com.zallador.apigateway.api.model.rest.StringSchemaProperty;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.rest.openapi.component.Callback;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;
import com.zallador.apigateway.model.api.Component;
import com.zallador.apigateway.model.api.EndPoint;
import com.zallador.apigateway.model.api.Parameter;
import com.zallador.apigateway.model.api.PortalResponse;
import com.zallador.apigateway.model.api.RequestResponse;
import com.zallador.apigateway.model.api.Resource;
import com.zallador.apigateway.model.api.RestMethod;
import com.zallador.apigateway.model.api.RestService;
import com.zallador.apigateway.model.api.Scope;
import com.zallador.apigateway.model.api.Service;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class PortalRESTModelGenerator extends AbstractModelGenerator {
  
  /**
   * A failure here, such as a definition that is not a RestAPI, is only logged. Because api is
   * assigned first, it stays set while resolver is left null, and the object is still created.
   */
  public PortalRESTModelGenerator(GatewayAPI api) {
    try {
      this.api = api;
      this.resolver = new SchemaDefnResolver((RestAPI)api.getApiDefinition());
   } catch (Throwable t) {
      log("ERR :" + t.getMessage());
   }
  }

  
  /**
   * Always returns text. Null gives "", string-schema objects give their raw schema text, and
   * anything else is written as indented JSON by Jackson. Any error is logged and gives "".
   */
  private String serialize(Object o) {
    if(null == o) return "";
    
    try {
      String schema = stringSchemaObjectToString(o);
      
      // A null result means o was neither string-schema type, so it falls through to Jackson; an
      // empty schema string is still returned as is.
      if(null != schema) {
        return schema;
      }
      
      // A new ObjectMapper is created on each call, and INDENT_OUTPUT makes the JSON span several
      // indented lines.
      ObjectMapper mapper = new ObjectMapper();
      mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
      return mapper.writeValueAsString(o);
    } catch (Throwable t) {
      log("ERR: " + t.getMessage());
      return "";
    }
  }
  
  /**
   * Returns null only when schemaObj is neither a StringSchemaModel nor a StringSchemaProperty.
   * For those two types a missing schema becomes "", so callers can tell "not a schema object"
   * apart from "empty schema".
   */
  private String stringSchemaObjectToString(Object schemaObj) {
    String schema = null;
    if(schemaObj instanceof StringSchemaModel) {
      schema = ((StringSchemaModel)schemaObj).getSchema() != null ? ((StringSchemaModel)schemaObj).getSchema() : "";
    } else if(schemaObj instanceof StringSchemaProperty) {
      schema = ((StringSchemaProperty)schemaObj).getSchema() != null ? ((StringSchemaProperty)schemaObj).getSchema() : "";
    }
    
    return schema;
  }

  private static final LogUtils log = new LogUtils(PortalRESTModelGenerator.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);
  private static final PGLogger logger = log.getLogger();

  /**
   * Traces the message prefixed with the runtime class name and a dot, so "ERR: boom" becomes
   * "com.zallador.apigateway.acdl.rest.PortalRESTModelGenerator.ERR: boom". A subclass would show
   * its own name.
   */
  private void log(String txt) {
    logger.traceString(this.getClass().getName() + '.' + txt);
  }

  private GatewayAPI api;
  private SchemaDefnResolver resolver;

  /**
   * Used by generate() so that a disabled path produces no Resource at all.
   */
  private Predicate<Path> pathFilter = new Predicate<Path>() {

    @Override
    public boolean test(Path path) {
      return path.getEnabled();
    }

  };

  /**
   * Keeps only enabled operations, both for a path's own operations and for the operations of each
   * callback path.
   */
  private Predicate<Operation> opFilter = new Predicate<Operation>() {

    @Override
    public boolean test(Operation op) {
      return op.getEnabled();
    }

  };

  /**
   * endpointsToPublish must not be null. Attachments are generated from the list exactly as
   * passed, and only after that does an empty list fall back to every endpoint from
   * getEndpoints(api). So an empty list reaches generateAttachments empty, while the endpoints
   * still come from the API.
   */
  @Override
  public Service generate(List<String> endpointsToPublish) {
    RestService service = generate();
    service.setPolicyList(generatePolicyDoc(api));
    service.setAttachments(generateAttachments(api, endpointsToPublish));
    endpointsToPublish = endpointsToPublish.isEmpty() ? getEndpoints(api) : endpointsToPublish;
    // Each URL becomes one EndPoint with its own generated key, in list order.
    List<EndPoint> endPoints = endpointsToPublish.stream().map(PortalRESTObjectMappers.endPointMapper).collect(Collectors.toList());
    service.setEndPointList(endPoints);
    return service;

  }
  
  private boolean pubSOAPMethods;
  
  public boolean isPubSOAPMethods() {
    return pubSOAPMethods;
  }


  public void setPubSOAPMethods(boolean pubSOAPMethods) {
    this.pubSOAPMethods = pubSOAPMethods;
  }


  /**
   * The cast requires the definition to be a RestAPI.
   */
  private RestService generate() {
    RestAPI restAPI = (RestAPI) api.getApiDefinition();
    
    RestService service = PortalRESTObjectMappers.serviceMapper.apply(api);
    // The components are stored in a holder on PortalOpenAPIObjectMappers before any path,
    // operation or schema is mapped below. Any mapper that reads the holder during those steps
    // therefore sees this API's components.
    PortalOpenAPIObjectMappers.ComponentHolder.setComponents(restAPI.getComponents());
    service.setProperties(PortalRESTPropertiesMapper.generateProperties(restAPI));

    List<String> tags = restAPI.getApiTags();
    if (null != tags && !tags.isEmpty()) {
      // Tags become one string separated by a comma and a space, so ["pets", "store"] gives "pets,
      // store". A null or empty list leaves the tags unset; resources and methods follow the same
      // rule.
      service.setTags(tags.stream().collect(Collectors.joining(", ")));
    }



    generateMaturity(service, api);
    generateAPIGroups(service, api);


    List<Resource> resources = Lists.newArrayList();
    // Only enabled paths are mapped, each under its path id. A failure in any one path propagates
    // and stops the whole generation.
    restAPI.getPaths().entrySet().stream()
        .filter(e -> pathFilter.test(e.getValue()))
        .forEach(e -> resources.add(generate(e.getKey(), e.getValue())));
    service.setResources(resources);
    
    //components
    service.setComponent(generateComponents(restAPI.getComponents()));
    
    // getParameter(null) may return null, and the Optional turns that into an empty map, so the
    // service gets an empty list rather than null. Only the map values are mapped; the keys are
    // not passed on.
    List<Parameter> parameters = Optional.ofNullable((Map<String, com.zallador.apigateway.api.model.rest.Parameter>) restAPI.getParameter(null)).orElse(Maps.newHashMap()).values().stream()
        .map(PortalRESTParameterMapper.parameterMapper).collect(Collectors.toList());
    service.setParameters(parameters);
    
    return service;
  }

  /**
   * resourceMapper runs outside the try, so its failures reach the caller unwrapped, while any
   * later failure is wrapped with the path id.
   */
  private Resource generate(String pathId, Path path) {
    log("Transforming the resource :" + pathId);
    Resource resource = PortalRESTObjectMappers.resourceMapper.apply(pathId, path);

    // If anything below throws, the error is logged and passed on to the caller.
    try {
      List<RestMethod> methods = new ArrayList<>();
      // The adds happen inside map, which is lazy. The collect call is what drives the stream, and
      // its own result is discarded, so without collect the methods list would stay empty.
      path.fetchOperationMap().entrySet().stream().filter(e -> opFilter.test(e.getValue()))
          .map(entry -> methods.add(generate(entry.getKey(), entry.getValue(), path)))
          .collect(Collectors.toList());

      List<String> tags = path.getTags();
      if (null != tags && !tags.isEmpty()) {
        resource.setTags(tags.stream().collect(Collectors.joining(", ")));
      }
      // Path-level parameters are attached to the resource; operation-level parameters are mapped
      // separately onto each method.
      List<Parameter> parameters = path.getParameters(null).stream().map(PortalRESTParameterMapper.parameterMapper)
          .collect(Collectors.toList());
      resource.setParameters(parameters);

      resource.setMethods(methods);
    } catch (Throwable t) {
      log("ERR: " + t.getMessage());
      // The wrapped exception keeps the original as its cause and names the path that failed.
      throw new IllegalStateException("Failed to transform the resource " + pathId, t);
    }

    return resource;
  }

  /**
   * Flattens the callback map so that every expression path inside every named callback becomes
   * its own Callback. For example, one callback "onEvent" with two paths yields two entries. A
   * null map yields an empty list.
   */
  private List<com.zallador.apigateway.model.api.Callback> generateCallback(Map<String, Callback> callbackMap){
    List<com.zallador.apigateway.model.api.Callback> callbacks = new ArrayList<>();
    if(Objects.nonNull(callbackMap)){
      for(Map.Entry<String, Callback> callbackEntry : callbackMap.entrySet()){
        for(Map.Entry<String, Path> mapEntry : callbackEntry.getValue().getCallbacksMap().entrySet()){
          List<RestMethod> methods = new ArrayList<>();
          Path path = mapEntry.getValue();
          // This uses the same lazy-map pattern as for resources, with collect driving the adds.
          // Enabled callback operations go through the full operation mapping, including any
          // callbacks of their own.
          path.fetchOperationMap().entrySet().stream().filter(e -> opFilter.test(e.getValue()))
              .map(entry -> methods.add(generate(entry.getKey(), entry.getValue(), path)))
              .collect(Collectors.toList());
          // The mapper receives the expression key first and the callback name second.
          com.zallador.apigateway.model.api.Callback callback = PortalOpenAPIObjectMappers.callbackMapper.apply(mapEntry.getKey(), callbackEntry.getKey());
          callback.setMethods(methods);
          List<Parameter> parameters = path.getParameters(null).stream().map(PortalRESTParameterMapper.parameterMapper)
              .collect(Collectors.toList());
          callback.setParameters(parameters);
          callbacks.add(callback);
        }
      }
    }

    return callbacks;
  }

  /**
   * Returns null rather than an empty Component when there are no components or no schemas;
   * otherwise each schema entry is mapped by schemaJSONTypeFunction.
   */
  private Component generateComponents(Components components){
    Component component = null;
    if(Objects.nonNull(components) && Objects.nonNull(components.getSchemas())){
      component = new Component();
      component.setSchemas(Optional.ofNullable(components.getSchemas()).orElse(Maps.newHashMap()).entrySet().stream()
          .map(PortalOpenAPIObjectMappers.schemaJSONTypeFunction).collect(Collectors.toList()));
    }

    return component;
  }

  /**
   * A null request body gives null, which the caller avoids by checking for a body before calling.
   */
  private List<RequestResponse> generate(RequestBody requestBody) {
    if (Objects.nonNull(requestBody)) {
      return PortalOpenAPIObjectMappers.requestBodyMapper.apply(requestBody);
    }

    return null;
  }

  /**
   * Callbacks are mapped outside the try. Their failures go up to the resource-level catch, which
   * logs them and passes them on.
   */
  private RestMethod generate(String opId, Operation operation, Path path) {
    log("Transforming the method : " + opId);
    // operationMapper and the callback mapping run outside the try, so their failures are not
    // wrapped here.
    RestMethod method = PortalRESTObjectMappers.operationMapper.apply(opId, operation);

    // get callbacks for operations.
    method.getCallbacks().addAll(generateCallback(operation.getCallbacks()));

    try {
      List<String> tags = operation.getTags();
      if (null != tags && !tags.isEmpty())
        method.setTags(tags.stream().collect(Collectors.joining(", ")));
      List<Parameter> parameters = operation.getParameters(null).stream().map(PortalRESTParameterMapper.parameterMapper)
          .collect(Collectors.toList());
      method.setParameters(parameters);


      // Request responses are set only when a body exists; otherwise the method keeps whatever
      // operationMapper gave it.
      if (null != operation.getRequestBody()) {
        method.setRequestResponses(generate(operation.getRequestBody()));
      }

      method.setResponses(generateResponse(operation.getResponses(true)));
      // Scopes are resolved against both the operation and its enclosing path.
      method.setScopes(getScopes(operation, path));
    } catch (Throwable t) {
      log("ERR: " + t.getMessage());
      throw new IllegalStateException("Failed to transform the method " + opId, t);
    }


    return method;
  }

  /**
   * Matches scope names against the API's own scope list. Operation-level names are processed
   * first and path-level names second, and both append to the same list through
   * collectMatchingScopes, so method-level matches come before resource-level ones.
   */
  private List<Scope> getScopes(Operation op, Path path) {
    log("Adding scopes for: " + op.getDescription());
    List<Scope> scopes = new ArrayList<>();

    List<com.zallador.apigateway.api.model.Scope> apiScopes = api.getScopes();
    // Without API-level scopes nothing can match, so the empty list is returned even when the
    // operation or path names scopes.
    if (apiScopes == null) {
      // there is no scope associated with the api, so return it here itself.
      return scopes;
    }

    List<String> restMethodLevelScopeNames = op.getScopes();
    if (restMethodLevelScopeNames != null) {
      collectMatchingScopes(scopes, apiScopes, restMethodLevelScopeNames);
    }

    List<String> resourceLevelScopeNames = path.getScopes();
    if (resourceLevelScopeNames != null) {
      collectMatchingScopes(scopes, apiScopes, resourceLevelScopeNames);
    }

    return scopes;
  }

  /**
   * A null response map gives null rather than an empty list.
   */
  private List<PortalResponse> generateResponse(Map<String, Response> response) {
    if (Objects.nonNull(response)) {
      return PortalOpenAPIObjectMappers.portalResponseMapper.apply(response);
    }

    return null;
  }
}
