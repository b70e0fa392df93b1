/*
 * Serves the application endpoints under /applications by turning each request pipeline into calls
 * on the application manager and writing the result back into the same pipeline. Each handler
 * reads the path segment after /applications from $resourceID and asks getSubResourceHandler
 * whether a search, access-token, registered-API or identifier handler owns the request. If one
 * does, the whole pipeline is passed to it. Otherwise create, read, replace, patch and delete run
 * here: the body becomes an Application through the application converter, and rights are checked
 * by authorize, validateTeam and checkTargetApplication. On success the pipeline is cleared before
 * the converted result is written into it. Manager and converter beans are looked up from the bean
 * registry on every call, so the handler keeps no per-request state.
 */
package com.zallador.apigateway.is.rest.resource.handler.application;

import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.security.strategy.IStrategyManager;
import com.zallador.apigateway.api.model.umc.Privilege;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.ApplicationUtils;
import com.zallador.apigateway.is.util.AuthorizationUtil;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.AuthorizationException;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Its only fields are static constants, so one instance can serve concurrent requests. Every piece
 * of per-request data arrives in, and leaves through, the IData pipeline passed to each handle
 * method.
 */
public class ApplicationResourceHandler implements IResourceHandler {

  /**
   * Logging resources bound to the application-management facility. The dotted codes such as
   * "0003.0016" passed to logger() and newMessage() are keys resolved by these resources, not
   * literal message text.
   */
  private static PGLoggingResources LOG_RES = new PGLoggingResources(
      ApplicationManager.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

  /**
   * Pipeline key for a client id on GET. When it is present, lookup by client id replaces lookup
   * by $resourceID.
   */
  public static final String CLIENT_ID_RESOURCE = "clientId";

  /**
   * POST has two outcomes. If a sub-resource handler matches, the request goes to it with the
   * application id. Otherwise the body must carry a non-blank name and there must be no
   * $resourceID, and then a new application is created and returned. The annotations only document
   * the three POST paths for the API description; the routing itself is done by
   * getSubResourceHandler.
   */
  @Override
  @Paths({
    @Path(value = "/applications",
      operations = {
        @ApiOperation(httpMethod = "POST",
          authorizations = @Authorization("Basic"),
          nickname="createApplication",
          value = "The method creates an application in API Gateway. If you "
            + "want to use JWT/Oauth/OpenID credentials in your application, "
            + "you can create a JWT/Oauth/OpenID auth strategy using the "
            + "resource /strategies POST. You can associate the created "
            + "strategies to the application using /applications/{applicationId} "
            + "PUT request using the property authStrategyIds in application. "
            + "To associate the application to one or more APIs, refer the resource /applications/{applicationId}/apis PUT.",
          consumes = "application/json",
          produces="application/json",
          params = @Parameter(value = "This parameter describes the request payload of an application that is to be created in API Gateway.",
            name = "body", required = true, paramType = "body",
            dataType="com.zallador.apigateway.api.model.application.Application",
            addExamples=true),
          responses = {
            @ApiResponse(code = 200, message = "This status code indicates that the application has been successfully created in API Gateway.",
              response = Application.class),
            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")
          })
      }),
      @Path(value = "/applications/{applicationId}/apis",
      operations = {
      @ApiOperation(httpMethod = "POST",
          authorizations = @Authorization("Basic"),
          nickname = "registerApis",
          value = "This method is to be used to update the registered APIs list for an application. To add a new api to an application which is already registered with other APIs, you should send the complete list of apiIds including the old apiIds and the new apiId(s) to be added. To remove all APIs from the application, send an empty array for the apiIds field in the request.",
          consumes = "application/json",
          produces="application/json",
          params = {
              @Parameter(value = "This parameter specifies the IDs of the APIs for registering in an application in API Gateway.", name = "body", required = true, paramType = "body",
                  dataType="[Ljava.lang.String;",
                  addExamples=true),
              @Parameter(value = "This parameter specifies the ID of an application for registering APIs in API Gateway.", name = "applicationId", required = true, paramType = "path",
              dataType="string"),
          },
          responses = {
          @ApiResponse(code = 200, message = "This status code indicates that the given APIs have been successfully registered with the specified application in API Gateway."),
          @ApiResponse(code = 400, message = "This status code indicates that an application with the given ID could not be found in API Gateway"),
          @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")
          }),
        }),
        @Path(value = "/applications/{applicationId}/accessTokens",
        operations = {
            @ApiOperation(httpMethod = "POST",
                authorizations = @Authorization("Basic"),
                nickname = "regenerateAccessTokens",
                value = "The method regenarates the access tokens of an application. "
                    + "Possible values for type - apiAccessKeyCredentials for API Key regenaration.",
                consumes = "application/json",
                produces = "application/json",
                params = {
                    @Parameter(value = "This parameter specifies the ID of an application for generating the access Tokens in API Gateway.", name = "applicationId", required = true, paramType = "path",
                    dataType="string"),
              @Parameter(value="This parameter specifies the type of token to be regenerated.",
                name = "body", required = true, paramType = "body",
                dataType = "com.zallador.apigateway.core.security.swagger.AccessTokensTypeModel",
                addExamples = true)
                },
                responses = {
                @ApiResponse(code = 200, message = "This status code indicates that the access tokens are successfully regenerated for the application in API Gateway."),
              @ApiResponse(code = 400, message = "This status code indicates that an application with the given ID could not be found in API Gateway"),
              @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")
                })
    })
  })
  @SuppressWarnings("unchecked")
  public void handlePostRequest(IData pipeline) throws Exception {
    // $resourceID is the segment after /applications. It is null for a POST to the collection
    // itself, which is the only form that creates an application.
    IDataCursor pipelineCursor = pipeline.getCursor();
    String applicationID = IDataUtil.getString(pipelineCursor,
        "$resourceID");

    // Dispatch happens before the name check, so sub-resource posts such as
    // /applications/{id}/apis never need a name in their body.
    SubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
    if (subResourceHandler != null) {
      LOG_RES.logger().info("0003.0012", new Object[]{applicationID});
      subResourceHandler.handlePostRequest(pipeline, applicationID);
      // The delegate has finished with the pipeline, so this cursor is released before the early
      // return.
      pipelineCursor.destroy();
      return;
    }

    // A name is the marker of a create request. A missing name, or one made only of whitespace
    // such as "  ", falls to the else branch and yields a 400.
    String applicationName = IDataUtil.getString(pipelineCursor, "name");
    if (applicationName != null && !applicationName.trim().isEmpty()) {

      // A named body posted to /applications/{id} is refused as method-not-allowed, because
      // creation only happens on the collection and updates go through PUT or PATCH.
      if (applicationID != null) {
        // POST with applicationID is not allowed method
        throw new MethodNotAllowedException("");
      } else {
        // The converter reads the application fields from the pipeline, validates them and builds
        // the Application. Validation failures surface from here, before the try block.
        Converter applicationConverter = getApplicationConverter();
        Application app = (Application) applicationConverter
            .convertAndValidate(pipelineCursor);

        IApplicationManager appManager = (IApplicationManager) BeanConfigUtil
            .getInstance().getBean("applicationManager");
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil
            .getInstance().getBean("serviceManager");
        try {
          // Context handed to createApplication along with the application. It carries the
          // requestor comment and the API ids to associate, which are not part of the Application
          // itself.
          Map<String, String> requestContext = new HashMap<>(3);
          // The array is joined with commas by getAsString. For example, ["a1","a2"] becomes
          // "a1,a2,", and a missing array becomes "".
          String[] apiAssociations = IDataUtil.getStringArray(pipelineCursor, "newApisForAssociation");
          String requestorCommentForAPIAssociation = IDataUtil.getString(pipelineCursor, "registerApplicationsRequestorComment");
          requestContext.put("registerApplicationsRequestorComment", requestorCommentForAPIAssociation);
          requestContext.put("newApisForAssociation", getAsString(apiAssociations, ","));
          // Only team ids are needed for the validity check below; the full team objects are kept
          // for the permission check that follows it.
          List<String> teams = app.getTeams().stream().map(team -> team.getId())
          .collect(Collectors.toList());
          // Both team checks run before createApplication, so a request naming an invalid team, or
          // one the caller may not assign, never persists anything.
          if (!TeamUtils.isTeamValid(teams)) {
              LocalizedMessage msg = LOG_RES.newMessage("0005.0105");
              LOG_RES.logger().infoString(msg);
               throw new BadRequestException(msg.getMessage());
          }
          if (!TeamUtils.canCurrentUserAddThisTeam(app.getTeams())) {
              throw new BadRequestException("User cannot assign the specified team to Application");
          }
          // Persists the new application. The id and stored state produced here are what the
          // following calls and the response are built from.
          appManager.createApplication(app,requestContext);
          // The saved application holds the key's hash; the answer gives the key itself.
          appManager.retrieveSecrets(app);
          // The built-in clearPipeline service removes every field, including request inputs such
          // as newApisForAssociation and the requestor comment. After this the response holds only
          // what the converter writes next.
          serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
          // Writes the created application, with the secrets retrieved just above, into the
          // now-empty pipeline through the same cursor.
          applicationConverter.convertToIData(app, pipelineCursor);
        } catch (IllegalArgumentException exception) {

          // Argument errors are turned into a 400. The pipeline is cleared first so no partly
          // built request data is returned alongside the error.
          serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
          LOG_RES.logger().error("0003.0016", new Object[]{MethodType.POST,
              exception.getMessage()}, exception.getCause());

          throw new BadRequestException(exception.getMessage(), exception);
        } catch (Exception exception) {

          // Any other failure is logged with the same code and rethrown wrapped in a plain
          // Exception, again after the pipeline is emptied.
          serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
          LOG_RES.logger().error("0003.0016", new Object[]{MethodType.POST,
              exception.getMessage()}, exception.getCause());

          throw new Exception(exception);
        }
      }
    } else {
      // Reached when the name is missing or blank.
      LocalizedMessage msg = LOG_RES.newMessage("0003.0069");
      throw new BadRequestException(msg.getMessage());
    }
    // Reached only on a successful create; the throwing paths above leave the cursor to the
    // caller's cleanup.
    pipelineCursor.destroy();
  }

  /**
   * PUT replaces a whole application. The body must carry a non-blank name, and for
   * /applications/{id} the caller must pass both the owner/privilege check and the team check
   * before the body is applied. Requests for /applications/{id}/apis and
   * /applications/accessTokens are routed to sub-resource handlers before any of this.
   */
  @Override
  @Paths({
    @Path(value = "/applications/{applicationId}",
      operations = {
        @ApiOperation(httpMethod = "PUT",
          authorizations = @Authorization("Basic"),
          nickname = "updateApplication",
          value = "The method updates the property details of the specified application in API Gateway.",
          consumes = "application/json",
          produces="application/json",
          params = {
              @Parameter(value = "This parameter describes the request payload of an application that is to be updated in API Gateway.", name = "body", required = true, paramType = "body",
                  dataType="com.zallador.apigateway.api.model.application.Application",
                  addExamples=true),
              @Parameter(value = "This parameter specifies the ID of an application that is to be updated in API Gateway.", name = "applicationId", required = true, paramType = "path",
              dataType="string")
            },
          responses = {
            @ApiResponse(code = 200, message = "This status code indicates that the specified application has been successfully updated in API Gateway.",
              response = Application.class),
              @ApiResponse(code = 400, message = "This status code indicates that the specified application could not be updated"),
              @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")
            })
      }),
      @Path(value = "/applications/{applicationId}/apis",
      operations = {
            @ApiOperation(httpMethod = "PUT",
                authorizations = @Authorization("Basic"),
                nickname = "updateRegisteredApis",
                value = "This method is to be used to update the registered APIs list for an application. To remove all APIs from the application, send an empty array for the apiIds field in the request.",
                consumes = "application/json",
                produces="application/json",
                params = {
                    @Parameter(value = "This parameter specifies the ID of a registered API that is to be updated in API Gateway.", name = "body", required = true, paramType = "body",
                        dataType="[Ljava.lang.String;",
                        addExamples=true),
                    @Parameter(value = "This parameter specifies the ID of an application for updating the details of the registered APIs in API Gateway.", name = "applicationId", required = true, paramType = "path",
                        dataType="string"),
                  },
                responses = {
                  @ApiResponse(code = 200, message = "This status code indicates that the registered API has been successfully updated in API Gateway."),
                  @ApiResponse(code = 400, message = "This status code indicates that an application with the given ID could not be found in API Gateway."),
                  @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")
                  }),
            }),
      @Path(value = "/applications/accessTokens", operations = {
      @ApiOperation(httpMethod = "PUT", nickname = "updateApiKeysExpiry", value = ""
          + "The method updates the expiry date of all the API Keys in the instance. "
          + "The new expiry date is calculated based on the extended settings property 'apiKeyExpirationPeriod'. "
          + "If 'apiKeyExpirationPeriod is empty, then the expiration date for all API Keys are set as unlimited.If 'apiKeyExpirationPeriod' is set to some accepted value (say 60min), then the expiry date is calculated as current time when this method is invoked + the expiration period (60min).Since this method updates expiry date for all API keys in the instance, take caution when you invoke this! Invoke this only if absolutely necessary and take necessary precautions!For example, your system might have applications to the scale of 1M or higher - make sure to configure appropriate timeout settings, etc when invoking this!",
          consumes = "application/json", produces = "application/json", params = {
          @Parameter(value = "This parameter specifies the type of access token for which expiry date should be updated. Currently only apiAccessKeyCredentials is supported", name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.core.security.swagger.AccessTokensTypeModel", addExamples = true), }, authorizations = @Authorization("Basic"), responses = {
          @ApiResponse(code = 200, message = "This status code indicates that the access tokens are successfully updated with the new expiry date."),
          @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.") }),
  }) })
  @SuppressWarnings("unchecked")
  public void handlePutRequest(IData pipeline) throws Exception {
    IDataCursor applicationCursor = pipeline.getCursor();
    String applicationID = IDataUtil.getString(applicationCursor,
        "$resourceID");
    // For /applications/accessTokens the segment "accessTokens" arrives as $resourceID, so it is
    // matched here and never taken for an application id.
    SubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
    if (subResourceHandler != null) {
      LOG_RES.logger().info("0003.0013", new Object[]{applicationID});
      subResourceHandler.handlePutRequest(pipeline, applicationID);
      applicationCursor.destroy();
      return;
    }
    String applicationName = IDataUtil.getString(applicationCursor, "name");
    // As with POST, a missing or blank name is answered with a 400 built from message 0003.0069 in
    // the else branch.
    if (applicationName != null && !applicationName.trim().isEmpty()) {
      IApplicationManager appManager = (IApplicationManager) BeanConfigUtil
          .getInstance().getBean("applicationManager");
      ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil
          .getInstance().getBean("serviceManager");
      Application application = null;
      if (applicationID != null) {
        // authorize throws NotFoundException for an unknown id and AuthorizationException when the
        // caller lacks rights. Either way, a PUT to a missing or foreign application stops before
        // the body is converted.
        authorize(applicationID);
        validateTeam(applicationID);
        application = appManager.getApplication(applicationID);
      }
      Converter applicationConverter = getApplicationConverter();
      // The converted body is what gets stored, so every field it carries, or leaves out, defines
      // the updated application.
      application = (Application) applicationConverter
          .convertAndValidate(applicationCursor);
      // Stops a body whose applicationID differs from the path id. When there is no path id, it
      // applies the same rights checks to the application named in the body if that application
      // exists.
      checkTargetApplication(applicationID, application, appManager);
      try {
        // Argument errors from the update become a 400 in the first catch, and everything else is
        // wrapped in the second. In both cases the pipeline is cleared first.
        appManager.updateApplication(application);
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
        applicationConverter.convertToIData(application, applicationCursor);
        // The cursor is released only on success; the catch blocks clear the pipeline and rethrow
        // without destroying it.
        applicationCursor.destroy();
      } catch (IllegalArgumentException exception) {

        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

        LOG_RES.logger().error("0003.0016", new Object[]{MethodType.PUT,
            exception.getMessage()}, exception.getCause());

        throw new BadRequestException(exception.getMessage(), exception);
      } catch (Exception exception) {

        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

        LOG_RES.logger().error("0003.0016", new Object[]{MethodType.PUT,
            exception.getMessage()}, exception.getCause());

        throw new Exception(exception);
      }
    } else {
      // Reached when the body has no usable name.
      LocalizedMessage msg = LOG_RES.newMessage("0003.0069");

      throw new BadRequestException(msg.getMessage());
    }
  }

  /**
   * GET returns either every application, one application by id, or the applications linked to a
   * client id. It always writes them as an array under "applications". Consumed APIs and auth
   * strategies that no longer resolve are stripped from each result before conversion.
   */
  @Override
  @Paths({
    @Path(value = "/applications",
      operations = {
        @ApiOperation(httpMethod = "GET",
          authorizations = @Authorization("Basic"),
          nickname="getApplications",
          value = "The method retrieves a list of available applications in API Gateway.",
          produces="application/json",
          responses = {
            @ApiResponse(code = 200, message = "This status code indicates that a list of the available applications is retrieved successfully.",
              response = Application.class),
            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")
          })
      }),
      @Path(value = "/applications/{applicationId}",
      operations = {
        @ApiOperation(httpMethod = "GET",
          authorizations = @Authorization("Basic"),
          nickname="getApplication",
          value = "The method retrieves the details of a specified application in API Gateway",
          produces="application/json",
          params = @Parameter(value="This parameter specifies the ID of an application whose details are to be retrieved in API Gateway.",
            name = "applicationId", required = true, paramType = "path",
            dataType="string"),
          responses = {
            @ApiResponse(code = 200, message = "This status code indicates that the details of the specified application are retrieved successfully.",
              response = Application.class),
            @ApiResponse(code = 404, message = "This status code indicates that an application with the given ID could not be found in API Gateway."),
            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")
          })
      }),
      @Path(value = "/applications/{applicationId}/apis",
      operations = {
      @ApiOperation(httpMethod = "GET",
          authorizations = @Authorization("Basic"),
          nickname = "getRegisteredApis",
          value = "The method retrieves a list of registered APIs for the specified application in API Gateway.",
          produces="application/json",
          params = @Parameter(value="This parameter specifies the ID of an application whose registered APIs are to be retrieved in API Gateway.",
          name = "applicationId", required = true, paramType = "path",
          dataType="string"),
          responses = {
          @ApiResponse(code = 200, message = "This status code indicates that a list of registered APIs for the application is retrieved successfully."),
          @ApiResponse(code = 404, message = "This status code indicates that an application with the given ID could not be found in API Gateway."),
          @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")
          }),
        }),
        @Path(value = "/applications/{applicationId}/accessTokens",
        operations = {
            @ApiOperation(httpMethod = "GET",
                authorizations = @Authorization("Basic"),
                nickname = "getAccessTokenEndpoints",
                value = "The method retrieves a map of access token endpoints for all the "
                    + "authorization servers configured",
                produces = "application/json",
                params = {
                    @Parameter(value = "This parameter specifies the ID of an application whose access token endpoints are to be retrieved from API Gateway.", name = "applicationId", required = true, paramType = "path",
                    dataType="string")
                },
                responses = {
                @ApiResponse(code = 200, message = "This status code indicates that a list of access token endpoints for the application are retrieved successfully."),
              @ApiResponse(code = 404, message = "This status code indicates that an application with the given ID could not be found in API Gateway."),
              @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")
                })
    })
  })
  @SuppressWarnings("unchecked")
  public void handleGetRequest(IData pipeline) throws Exception {
    // A null $resourceID means the whole collection is requested, and validateTeam then performs
    // no check.
    IDataCursor pipelineCursor = pipeline.getCursor();
    String applicationID = IDataUtil.getString(pipelineCursor,
        "$resourceID");
    //Validate team
    validateTeam(applicationID);

    // Unlike POST and PUT, the team check runs before dispatch, so sub-resource GETs for an
    // application the caller may not manage are refused too.
    SubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
    if (subResourceHandler != null) {
      LOG_RES.logger().info("0003.0014", new Object[]{applicationID});
      subResourceHandler.handleGetRequest(pipeline, applicationID);
      pipelineCursor.destroy();
      return;
    }

    IApplicationManager appManager = (IApplicationManager) BeanConfigUtil
        .getInstance().getBean("applicationManager");
    ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil
        .getInstance().getBean("serviceManager");
    Collection<Application> apps = new ArrayList<Application>();

    // A client id takes precedence over $resourceID. A null list from the manager is treated as no
    // match and leaves apps empty, which yields an empty array rather than an error.
    String clientId = IDataUtil.getString(pipelineCursor, CLIENT_ID_RESOURCE);
    if (clientId != null) {
      List<Application> appsFromClientId = appManager
          .getApplicationsFromClientId(clientId);
      if (appsFromClientId != null) {
        apps.addAll(appsFromClientId);
      }
    } else {
      // getApplications throws NotFoundException for an unknown id and returns an empty list when
      // no applications exist.
      apps.addAll(getApplications(applicationID, appManager));
    }
    // Looked up once, outside the loop, because every application is filtered against the same two
    // managers.
    IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
    IStrategyManager strategyManager = (IStrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");
    // Drops ids that no longer resolve. For example, consumed APIs [a, b] where getApi(b) is null
    // become [a]. Strategy ids are gathered into a Set, so repeated ids collapse to one. These
    // filtered lists are what the converter writes.
    for (Application app : apps) {

    // apply valid consumed api filter
    final List<String> validConsumedAPIs = app.getConsumedAPIs().stream()
            .filter(apiId -> apiManager.getApi(apiId) != null)
            .collect(Collectors.toList());
    app.setConsumedAPIs(validConsumedAPIs);

    // apply valid strategy filter
    final Set<String> validAuthStrategies = app.getAuthStrategyIds().stream()
            .filter(strategyId -> strategyManager.getStrategy(strategyId) != null)
            .collect(Collectors.toSet());
    app.setAuthStrategyIds(validAuthStrategies);

    }

    // The array is sized from the final collection, and i advances once per application, so every
    // slot is filled in collection order.
    IData[] appDataArr = new IData[apps.size()];
    int i = 0;
    // Cleared only after all inputs, such as clientId, have been read, so the response holds
    // nothing but the applications array.
    serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
    // The trace line logs the requested id, which is the same for every element and null when the
    // whole collection is listed.
    for (Application application : apps) {
      LOG_RES.logger().traceString(() -> "ApplicationResourceHandler.handleGetRequest: "
                        + "id: " + applicationID);
      // Each application gets its own IData document. The converter writes into that document's
      // cursor, not into the pipeline.
      appDataArr[i] = IDataFactory.create();
      IDataCursor appDataCur = appDataArr[i++].getCursor();
      Converter applicationConverter = getApplicationConverter();
      applicationConverter.convertToIData(application, appDataCur);
    }
    // Even a single-id lookup is returned as a one-element array under the same key.
    IDataUtil.put(pipelineCursor, "applications", appDataArr);
    pipelineCursor.destroy();
  }

  /**
   * PATCH requires a path id. It routes /applications/{id}/{sub} to the sub-handler's PUT logic,
   * and otherwise converts the body and stores it as the application. Unlike PUT, there is no name
   * check and no try/catch, so exceptions from the update propagate unchanged and the pipeline is
   * not cleared on failure.
   */
  @Override
  @Path(value = "/applications/{applicationId}",
  operations = {
    @ApiOperation(httpMethod = "PATCH",
      authorizations = @Authorization("Basic"),
      nickname = "patchApplication",
      value = "The method updates the property details of the specified application in API Gateway. "
          + "The PATCH method follows the conventions: The existence of a "
          + "field/property means replace or add that field. If the value of "
          + "a field is null, it means delete that field.",
      consumes = "application/json",
      produces="application/json",
      params = {
          @Parameter(value = "This parameter describes the request payload of an application that is to be updated in API Gateway.", name = "body", required = true, paramType = "body",
              dataType="com.zallador.apigateway.api.model.application.Application",
              addExamples=true),
          @Parameter(value = "This parameter specifies the ID of an application that is to be updated in API Gateway.", name = "applicationId", required = true, paramType = "path",
          dataType="string")
        },
      responses = {
        @ApiResponse(code = 200, message = "This status code indicates that the specified application has been successfully updated in API Gateway.",
          response = Application.class),
          @ApiResponse(code = 400, message = "This status code indicates that the specified application could not be updated"),
          @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")
        })
    }
  )
  @SuppressWarnings("unchecked")
  public void handlePatchRequest(IData pipeline) throws Exception {
    IDataCursor applicationCursor = pipeline.getCursor();
    String applicationID = IDataUtil.getString(applicationCursor,
        "$resourceID");
    // PATCH on the bare collection has no target, so it is refused with a 400 before any lookup.
    if (applicationID == null) {
      String message = "ApplicationID not found";

      LOG_RES.logger().error("0003.0016", new Object[]{MethodType.PATCH, message});
      throw new BadRequestException(message);
    }

    // The sub-resource has no separate PATCH entry, so a PATCH such as /applications/{id}/apis is
    // handled by the sub-handler's handlePutRequest.
    SubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
    if (subResourceHandler != null) {
      LOG_RES.logger().info("0003.0090", new Object[]{applicationID});
      subResourceHandler.handlePutRequest(pipeline, applicationID);
      applicationCursor.destroy();
      return;
    }
    IApplicationManager appManager = (IApplicationManager) BeanConfigUtil
        .getInstance().getBean("applicationManager");
    ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil
        .getInstance().getBean("serviceManager");
    // Rights are checked in the same order as PUT: ownership or privilege first, then team. Both
    // happen before the stored application is read.
    authorize(applicationID);
    validateTeam(applicationID);
    Application application = appManager.getApplication(applicationID);
    // A null result is reported as a 400 that includes the requested id, so a PATCH never creates
    // an application.
    if (application == null) {
      String message = "Application with " + " ID " + applicationID + " not exists";

      LOG_RES.logger().error("0003.0016", new Object[]{MethodType.PATCH, message});
      throw new BadRequestException(message);
    }
    Converter applicationConverter = getApplicationConverter();
    // The stored copy read above is only used for the existence check; the converted body is what
    // gets passed to updateApplication.
    application = (Application) applicationConverter
        .convertAndValidate(applicationCursor);
    // Rejects a body whose applicationID differs from the path id. Because the path id is never
    // null here, a mismatch always ends in a 400.
    checkTargetApplication(applicationID, application, appManager);
    appManager.updateApplication(application);
    serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
    applicationConverter.convertToIData(application, applicationCursor);
    applicationCursor.destroy();

  }

  /**
   * Fetches one application or all of them, with consumed APIs filled in and secrets resolved
   * either masked or unmasked per application. Example: with three stored applications where the
   * second fails secret retrieval, two are returned. With none stored, or a null list from the
   * manager, an empty list comes back from the final line.
   */
  private Collection<Application> getApplications(String applicationID,
      IApplicationManager appManager) throws NotFoundException {
    if (applicationID == null) {
      List<Application> apps = appManager.getApplications();
      if (apps != null && !apps.isEmpty()) {
        List<Application> appsList = new ArrayList<>();
        for (Application app : apps) {
          // Consumed APIs are loaded separately by application id and set on the fetched object
          // before the copy below is made from it.
          app.setConsumedAPIs(appManager.getConsumedAPIs(app.getApplicationID()));
          // fetch secrets and handle masking
          User user = InvokeState.getCurrentUser();
          // A new Application is built from the fetched one, and secrets are retrieved into the
          // new one rather than into the object the manager returned.
          app = new Application(app);
          // Secrets are unmasked only when there is a current user and that user may view this
          // application's secrets. Without a user, the masked store is always chosen.
          SecretsStore secretsStore = (user != null && TeamUtils.canUserViewSecretsInApplication(user.getName(), app))
              ? PassmanStore.unMaskedStore : PassmanStore.maskedStore;
          // The setter is opened around retrieveSecrets and closed by try-with-resources when the
          // block exits, whether retrieval succeeds or throws.
          try (PassmanSecret.SecretsStoreSetter secretsStoreSetter = new PassmanSecret.SecretsStoreSetter(secretsStore)) {
            appManager.retrieveSecrets(app);
            // add to the list
            appsList.add(app);
          } catch (Exception e) {
            // Because add happens inside the try, an application whose secrets fail to load is
            // left out of the list. The error log stays short, and the stack trace goes to debug
            // level only.
            LOG_RES.logger().errorString((ILogger.LazyDebugString) () -> "Error occurred while retrieving secrets of application. Check logs in debug mode for more details.");
            LOG_RES.logger().debugStackTrace(() -> "Error occurred while retrieving secrets of application.", e);
          }
        }
        return appsList;
      }
    } else {
      // The existence check decides between the single-element result and the NotFoundException
      // below.
      if (appManager.isApplicationExists(applicationID)) {
        Application app = appManager.getApplication(applicationID);
        app.setConsumedAPIs(appManager.getConsumedAPIs(applicationID));
        // fetch secrets and handle masking
        User user = InvokeState.getCurrentUser();
        app = new Application(app);
        SecretsStore secretsStore = (user != null && TeamUtils.canUserViewSecretsInApplication(user.getName(), app))
            ? PassmanStore.unMaskedStore : PassmanStore.maskedStore;
        try (PassmanSecret.SecretsStoreSetter secretsStoreSetter = new PassmanSecret.SecretsStoreSetter(secretsStore)) {
          appManager.retrieveSecrets(app);
        } catch (Exception e) {
          LOG_RES.logger().errorString((ILogger.LazyDebugString) () -> "Error occurred while retrieving secrets of application. Check logs in debug mode for more details.");
          LOG_RES.logger().debugStackTrace(() -> "Error occurred while retrieving secrets of application.", e);
        }
        return Collections.singletonList(app);
      } else {
        // The id is included in the message. The same text is logged under the GET method type and
        // carried by the NotFoundException.
        String message = "Application with ID " + applicationID + " not exists";

        LOG_RES.logger().error("0003.0016", new Object[]{MethodType.GET, message});
        throw new NotFoundException(message);
      }
    }
    return Collections.emptyList();
  }

  /**
   * DELETE removes one application by path id, or several listed in the ids query parameter. Every
   * non-throwing path returns 204, including delegated sub-resource deletes.
   */
  @Override
  @Paths({
    @Path(value = "/applications",
      operations = {
        @ApiOperation(httpMethod = "DELETE",
          authorizations = @Authorization("Basic"),
          nickname="deleteApplications",
          value = "The method deletes the specified applications in API Gateway.",
          produces="application/json",
          params = @Parameter(value="You can delete multiple applications using the query parameter 'ids' "
              + "by providing the ids as comma-separated values. Example:  "
              + "/applications?ids=375db639-01f7-4488-b14f-09daae622e18,afb0b5c0-0b0e-4d44-b139-e64d0dbf028c",
          name = "ids", required = false, paramType = "query",
          dataType="string"),
          responses = {
                @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                @ApiResponse(code = 204, message = "This status code indicates that the specified application has been successfully deleted from API Gateway.",
                response=Void.class),
            @ApiResponse(code = 404, message = "This status code indicates that an application with the given ID could not be found in API Gateway.")
          })
      }),
      @Path(value = "/applications/{applicationId}",
      operations = {
        @ApiOperation(httpMethod = "DELETE",
          authorizations = @Authorization("Basic"),
          nickname="deleteApplic",
          value = "The method deletes the specified application in API Gateway.",
          produces="application/json",
          params = @Parameter(value="This parameter specifies the ID of an application to be deleted.",
            name = "applicationId", required = true, paramType = "path",
            dataType="string"),
          responses = {
            @ApiResponse(code = 204, message = "This status code indicates that the specified application has been successfully deleted from API Gateway.",
                response=Void.class),
            @ApiResponse(code = 404, message = "This status code indicates that an application with the given ID could not be found in API Gateway."),
            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")
          })
      })
  })
  @SuppressWarnings("unchecked")
  public int handleDeleteRequest(IData pipeline) throws Exception {
    IDataCursor pipelineCursor = pipeline.getCursor();
    String applicationID = IDataUtil.getString(pipelineCursor,
        "$resourceID");

    // Sub-resource deletes report 204 whatever the delegate did, as long as it did not throw.
    SubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
    if (subResourceHandler != null) {
      LOG_RES.logger().info("0003.0015", new Object[]{applicationID});
      subResourceHandler.handleDeleteRequest(pipeline, applicationID);
      pipelineCursor.destroy();
      return 204;
    }
    // Comma-separated ids from the query string. They are only used when there is no path id.
    String appIDs = IDataUtil.getString(pipelineCursor, "ids");

    IApplicationManager appManager = (IApplicationManager) BeanConfigUtil
        .getInstance().getBean("applicationManager");
    return removeApplication(applicationID, appIDs, appManager);

  }

  /**
   * The path id takes precedence over the ids list. If neither is given the request is a 400. Each
   * id is authorized and team-checked before anything is removed.
   */
  private int removeApplication(String applicationID, String appIDs,
      IApplicationManager appManager) throws Exception {
    if (applicationID == null && appIDs == null) {
      String message = "ApplicationID not found";

      LOG_RES.logger().error("0003.0016", new Object[]{MethodType.DELETE, message});
      throw new BadRequestException(message);
    } else if (applicationID != null) {
      authorize(applicationID);
      validateTeam(applicationID);
      Application application = appManager.getApplication(applicationID);
      // An application flagged as a subscription is removed through
      // ApplicationUtils.removeSubscription. All others, including a null lookup result, go
      // through the manager's removeApplication.
      if (application != null && Boolean.TRUE.equals(application.getSubscription())) {
        ApplicationUtils.removeSubscription(applicationID);
      } else {
        appManager.removeApplication(applicationID);
      }
      return 204;
    } else {
      // Split on commas without trimming. For example, "a,b" gives ["a","b"], while "a, b" passes
      // " b" as given. Ids are handled one at a time: with "a,b,c" and b unknown, a is already
      // removed when authorize(b) throws, and c is left untouched. This bulk path calls
      // removeApplication directly without the subscription check used for a single id.
      String[] splitAppIDs = appIDs.split(",");
      List<String> appIDsList = new ArrayList<>(Arrays.asList(splitAppIDs));
      for (String appID : appIDsList) {
        authorize(appID);
        validateTeam(appID);
        appManager.removeApplication(appID);
      }
      return 204;
    }
  }

  /**
   * Fetches the converter for ResourceType.APPLICATION from the converterFactory bean on every
   * call. The same converter type both reads request bodies and writes responses.
   */
  private Converter getApplicationConverter() {
    ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil
        .getInstance().getBean("converterFactory");
    return convFactory.getConverter(ResourceType.APPLICATION);
  }

  /**
   * Chooses the delegate for a request, or returns null when the request targets the application
   * itself. The reserved ids "_search" and "accessTokens" are matched first. After that, with both
   * an id and a $path, "apis", "identifiers" and "accessTokens" are recognised. Example: id "abc"
   * with path "apis" gives the register-API handler, while path "foo" throws NotFoundException.
   */
  private SubResourceHandler getSubResourceHandler(IData pipeline)
      throws NotFoundException {
    IDataCursor pipelineCursor = pipeline.getCursor();
    String applicationID = IDataUtil.getString(pipelineCursor,
        "$resourceID");
    // Reserved words are checked before $path, so /applications/_search is never treated as an
    // application id.
    if (!CollectionUtils.isEmpty(applicationID)) {
      if ("_search".equals(applicationID)) {
        return ApplicationSearchHandler.getInstance();
      } else if ("accessTokens".equals(applicationID)) {
        // /applications/accessTokens: here 'accessTokens' arrives as the
        // $resourceID, not as the $path
        return AccessTokensResourceHandler.getInstance();
      }
    }
    String path = IDataUtil.getString(pipelineCursor, "$path");
    // Any other $path under a real id is an unknown sub-resource and is rejected rather than
    // ignored. An id with no $path returns null.
    if (applicationID != null && path != null) {
      if ("apis".equals(path)) {
        return RegisterAPIResourceHandler.getInstance();
      } else if ("identifiers".equals(path)) {
        return ApplicationIdentifierResourceHandler.getInstance();
      } else if ("accessTokens".equals(path)) {
        return AccessTokensResourceHandler.getInstance();
      } else {
        throw new NotFoundException("Invalid Resource");
      }
    }
    return null;
  }

  /**
   * Guards the id written in the request body. No body id, or one equal to the path id, passes.
   * With path "x" and body "y", the result is a 400. With no path id and a body id "y" that
   * exists, the caller must pass authorize and validateTeam for "y". A body id that does not exist
   * passes unchecked.
   */
  private void checkTargetApplication(String applicationID, Application application,
      IApplicationManager appManager) throws Exception {
    String targetID = application == null ? null : application.getApplicationID();
    if (targetID == null || targetID.equals(applicationID)) {
      return;
    }
    if (applicationID != null) {
      throw new BadRequestException("Application ID in the request body does not match the resource ID");
    }
    if (appManager.isApplicationExists(targetID)) {
      authorize(targetID);
      validateTeam(targetID);
    }
  }

  /**
   * A null id skips the check. This is what lets collection-level requests such as GET
   * /applications through.
   */
  private void validateTeam(String applicationId) {
    if (applicationId != null) {
        if (!TeamUtils.canCurrentUserPerformActionOnAsset(applicationId)) {
            throw new AuthorizationException("User doesn't have permission to manage this application");
        }
    }
  }

  /**
   * Returns true or throws; it never returns false. Unknown ids raise NotFoundException. Known ids
   * pass if the current user matches the owner, is an admin, or holds the "Manage Applications"
   * privilege, checked in that order, and otherwise raise AuthorizationException.
   */
  protected boolean authorize(String applicationId)
      throws AuthorizationException, NotFoundException {
    IApplicationManager appManager = (IApplicationManager) BeanConfigUtil
        .getInstance().getBean("applicationManager");

    boolean result = false;
    if (appManager.isApplicationExists(applicationId)) {
      Application application = appManager.getApplication(applicationId);
      User user = InvokeState.getCurrentUser();
      result = AuthorizationUtil.authorize(user, application.getOwner())
          || UMCUtil.isAdminUser(user)
          || UMCUtil.isAuthorizedUser(user, Collections.singletonList(Privilege.getIndexByPrivilegeName("Manage Applications").toString()));

      if (result == false) {
        throw new AuthorizationException("User doesn't have permission to manage this application");
      }
    } else {

      throw new NotFoundException("Application with ID " + applicationId + " not exists");
    }

    return result;
  }

  /**
   * Appends the separator after every value, trailing one included. For example, ["a","b"] with
   * "," becomes "a,b,". A null or empty array gives "".
   */
  private String getAsString(String[] values, String seperator) {
    if (values != null && values.length > 0) {
      StringBuilder builder = new StringBuilder();
      for (String value : values) {
        builder.append(value);
        builder.append(seperator);
      }
      return builder.toString();
    }
    return "";
  }

}
