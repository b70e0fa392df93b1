/*
 * Serves the REST resource for gateway APIs. POST creates an API or a new version. PUT updates an
 * API or runs a sub-operation chosen from $path: activate, publish, mock, implementation, gateway
 * endpoints or tracing. GET returns one API, a list, or a derived view, and DELETE removes one or
 * several APIs. Handlers read $resourceID, $path and request fields from the IData pipeline, work
 * through beans from BeanConfigUtil and the APIGatewayEngine singleton, then clear the pipeline
 * and write the result back through the API converter. A few operations instead write the HTTP
 * response directly through pub.flow services. Team permission checks usually come before any work
 * on a specific API.
 */
package com.zallador.apigateway.is.rest.resource.handler.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.Endpoint;
import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.EnforcementInfo;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.PolicyEnforcementsWrapper;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.rest.openapi.Server;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.apigateway.api.model.soap.SOAPOperation;
import com.zallador.apigateway.api.model.swaggerDoc.APIResponseCreate;
import com.zallador.apigateway.api.model.swaggerDoc.APIResponseDelete;
import com.zallador.apigateway.api.model.swaggerDoc.APIResponseGetAPI;
import com.zallador.apigateway.api.model.swaggerDoc.APIResponseGetAPIs;
import com.zallador.apigateway.api.model.swaggerDoc.APIResponseGetGlobalPolicies;
import com.zallador.apigateway.api.model.swaggerDoc.APIResponsesModel;
import com.zallador.apigateway.core.api.APIGatewayEngine;
import com.zallador.apigateway.core.api.IAPIOperationsManager;
import com.zallador.apigateway.core.api.IBaseAPIManager;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.apis.GraphQLGatewayAPI;
import com.zallador.apigateway.core.api.apis.SOAPGatewayAPI;
import com.zallador.apigateway.core.api.deployments.APIDeployments;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.manager.APIDocumentManager;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyAPIAssociationHandler;
import com.zallador.apigateway.core.manager.PolicyInfoManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.manager.URLAliasesManager;
import com.zallador.apigateway.core.migration.transformation.APIGatewayVersionUtils;
import com.zallador.apigateway.core.microgateway.managers.MicroGatewayRegistrationManager;
import com.zallador.apigateway.core.utils.CentraSiteUtils;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.APIConverter;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.GatewayBeanHolder;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.ResourceHandlerUtils;
import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.policy.PolicyHotDeploymentHelper;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.apigateway.managers.PortalDeploymentManager;
import com.zallador.apigateway.managers.PortalGatewayManager;
import com.zallador.apigateway.model.GatewayEndpoints;
import com.zallador.apigateway.model.PortalDeploymentEntry;
import com.zallador.apigateway.model.PortalGatewayData;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.apigateway.portalinteractions.data.ApiPublishMetaData;
import com.zallador.apigateway.portalinteractions.exceptions.ApiGatewayPublishException;
import com.zallador.apigateway.portalinteractions.publish.ApiPublishManager;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.EnforcementValidationException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.scope.ScopeResourceIndex;
import com.zallador.pg.security.AuthorizationException;
import com.zallador.pg.security.MethodType;
import com.zallador.pg.service.IApiRuntimeManager;
import com.zallador.pg.utils.APIGatewayVersion;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UnknownFormatConversionException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.mail.Multipart;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Handler layer for API resource
 *
 */
public class APIResourceHandler implements IResourceHandler {

    /**
     * Localized message resources. A numeric key such as those used below picks both the logged
     * message and the text of the exception that is thrown.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(APIResourceHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    /**
     * Used for logAndThrowException and to obtain the PGLogger needed by SOAP folder cleanup and
     * referenced-file creation.
     */
    private static final LogUtils log = new LogUtils(APIResourceHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT );
    /**
     * Logger taken from LOG_RES. It receives the lambda-built debug, trace and info strings
     * throughout the class.
     */
    private static final ILogger logger      = LOG_RES.logger();

    /**
     * Pipeline key names. getApiIds and handleDeleteRequest fall back to these when $resourceID is
     * absent.
     */
    public static final String API_ID = "apiId";
    public static final String API_IDS = "apiIds";
    public static final String FILTERS = "filters";
    /**
     * FROM and SIZE are paging parameters, and getAllApis skips them when it turns query keys into
     * filters.
     */
    public static final String FROM = "from";
    public static final String SIZE = "size";
    /**
     * Splits comma lists with optional trailing spaces: "a, b,c" becomes [a, b, c].
     */
    private static final String COMMA_SPACES_REGEX = ",\\s*";
    private static final String APIPORTAL_REF_ID = "apiPortalRefId";
    /**
     * The attribute names passed to each listing call in getAllApis.
     */
    private static final String[] attrList = new String[]{"id", "apiName", "apiDescription", "apiVersion", "isActive", "type", "apiPortalRefId", "systemVersion", "tracingEnabled"};

    /**
     * Keys of the gatewayEndpoints payload. At least one must be present, and
     * updateGatewayEndpoints applies them in the order add, update, remove.
     */
    private static final String GATEWAY_ENDPOINTS_ADD = "add";
    private static final String GATEWAY_ENDPOINTS_UPDATE = "update";
    private static final String GATEWAY_ENDPOINTS_REMOVE = "remove";

    /**
     * Gets the importer context converter.
     *
     * @return the importer context conveter
     */
    private Converter getImporterContextConveter() {
        // The converter is looked up from the factory on every call rather than kept in a field.
        ConverterFactory convFactory =  (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.API);
    }

    /**
     * POST has two modes. With $path "versions" it creates a new version of the API named by
     * $resourceID. Otherwise it creates a new API from the converted request. Both modes build an
     * ImporterContext, hand it to APIManager and convert the resulting APIResponse back into the
     * pipeline after the pipeline has been cleared.
     */
    @Paths({@Path(value = "/apis",
            operations = {
                    @ApiOperation(
                            httpMethod = "POST",
                            authorizations = {@Authorization(value = "Basic")},
                            nickname = "createAPI",
                            consumes = {"application/json", "multipart/form-data"},
                            produces = "application/json",
                            params = {
                                    @Parameter(value = "Input swagger / raml / wsdl file to be imported",
                                            name = "file", required = true, paramType = "formData", dataType = "file", example = "petstore.json"),
                                    @Parameter(value = "Name of the API",
                                            name = "apiName", required = true, paramType = "formData", dataType = "string", example = "Swagger Petstore"),
                                    @Parameter(value = "Description of the API",
                                            name = "apiDescription", required = false, paramType = "formData", dataType = "string", example = "This is a sample server Petstore server"),
                                    @Parameter(value = "Version of the API",
                                            name = "apiVersion", required = false, paramType = "formData", dataType = "string", example = "V1"),
                                    @Parameter(value = "Input file type",
                                            name = "type", required = true, paramType = "formData", dataType = "string", allowableValues = "swagger,raml,wsdl,openapi", example = "swagger"),
                                    @Parameter(value = "Name of the main file in the zip. Required only when the input file is zip format",
                                            name = "rootFileName", required = false, paramType = "formData", dataType = "string", example = "mainFile.wsdl"),
                                    @Parameter(value = "API request payload",
                                            name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.InputAPI", addExamples = true)
                            },
                            responses = {
                                    @ApiResponse(code = 200,
                                            message = "Returns the created API object",
                                            response = APIResponseCreate.class,
                                            addExamples = true),
                                    @ApiResponse(code = 400, message = "This status code shows when the user missed the mandatory fields like type, file/url/apiDefinition in the request or provide a invalid request body"),
                                    @ApiResponse(code = 401)}
                    )
            }
    ),
            @Path(value = "/apis/{apiId}/versions",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "POST",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "createVersion",
                                    value = "Create a new version of an API and retain applications if required",

                                    consumes = {"application/json"},
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to be versioned",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                                            @Parameter(value = "Create version request payload",
                                                    name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.InputVersion", addExamples = true)
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Return the newly created version of the API",
                                                    response = APIResponse.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 400, message = "This status code returns when the specified api is not the latest version or if the newApiVersion is empty"),
                                            @ApiResponse(code = 404, message = "Not Found"),
                                            @ApiResponse(code = 401)}
                            )
                    })

    })
    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        APIResponse response = new APIResponse();
        // Declared outside the try because the finally block reads its extracted file location
        // whichever branch ran.
        ImporterContext importerContext;
        String path = IDataUtil.getString(pipelineCursor, "$path");
        // A fresh context is created up front, so if convertAndValidate throws on the create path,
        // finally still has a non-null context to clean up after.
        importerContext = new ImporterContext();
        Converter converter = getImporterContextConveter();
        APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        APIManager apiManager =  (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");

        try {
            // Read inside the try, so a failure to resolve the current user is logged and wrapped
            // like any other error.
            String owner = InvokeState.getCurrentUser().getName();
            if ("versions".equals(path)) {
                /**
                 * Create version of an API
                 */
                String apiId = IDataUtil.getString(pipelineCursor, "$resourceID");
                String newApiVersion = IDataUtil.getString(pipelineCursor, "newApiVersion");
                // May be null when the field is absent. It is stored as given, and the converter's
                // validation decides what that means.
                Boolean retainApplications = IDataUtil.getBoolean(pipelineCursor, "retainApplications");
                importerContext.setApiId(apiId);
                importerContext.setApiVersion(newApiVersion);
                importerContext.setRetainApplications(retainApplications);
                importerContext.setOperation("versioning");
                importerContext.setOwner(owner);
                // Validation runs before the engine lookup, so a malformed request fails before
                // any API is read.
                converter.validateObject(importerContext);
                BaseGatewayAPI api = engine.getAPI(importerContext.getApiId());
                // An unknown id is not thrown. It becomes a not-found APIResponse that is
                // converted into the pipeline like a success.
                if(api == null) {
                    CommonUtils.setAPINotFoundResponse(importerContext.getApiId(), response, log);
                } else {
                    logger.debugString(() -> "Creating new version: " + newApiVersion + " for Api: " + api.getId());
                    // Copies the source API's teams onto the context, so the new version is
                    // created under the same teams.
                    importerContext.getTeams().addAll(TeamUtils.getTeamsForAssetId(api));
                    response = apiManager.createNewVersion(api, importerContext);
                }
            } else {
                // Replaces the empty context with one built and validated from the whole pipeline,
                // including any uploaded file.
                importerContext = (ImporterContext) converter.convertAndValidate(pipelineCursor);
                importerContext.setOperation("create");
                importerContext.setOwner(owner);
                // A new API starts with no custom gateway endpoints.
                importerContext.setGatewayEndpoints(new HashMap<>());
                String type = importerContext.getType();
                // When no type was sent, the type is read from the "type" field of the JSON
                // apiDefinition. Only "websocket", in any case, is written back to the context.
                // Example: {"type":"graphql"} leaves the context type null, but the local type
                // "graphql" still reaches getAPIType below.
                if (type == null) {
                    String apiDef = importerContext.getApiDefinition();
                    if (apiDef != null) {
                        Map<String, Object> mapDef = new ObjectMapper().readValue(apiDef, Map.class);
                        type = (String) mapDef.get("type");
                        if (type != null && "websocket".equalsIgnoreCase(type)) {
                            importerContext.setType(type);
                        }
                    }
                }
                // Effectively-final copy of type so the logging lambda can capture it.
                String logType = type;
                logger.debugString(() -> "Creating new Api of type " + logType);
                // Records the API version segment of the request URL, as extracted by
                // ResourceHandlerUtils.
                importerContext.setUrlVersion(ResourceHandlerUtils.getInstance().extractVersion());
                // Team ids are checked for validity first, then for whether the caller may assign
                // those teams. Either failure is a BadRequestException.
                List<String> teams = importerContext.getTeams().stream().map(team -> team.getId()).collect(Collectors.toList());
                if (!TeamUtils.isTeamValid(teams)) {
                    String msg = LOG_RES.getLocalizedMessage("0005.0105");
                    LOG_RES.logger().info("0005.0105");
                    throw new BadRequestException(msg);
                }
                if (!TeamUtils.canCurrentUserAddThisTeam(importerContext.getTeams())) {
                    throw new BadRequestException("User cannot assign the specified team to API");
                }
                response = apiManager.createApi(CommonUtils.getAPIType(type), importerContext);
            }
        } catch (BadRequestException e) {
            // BadRequestException is logged and rethrown wrapped in a new BadRequestException.
            // EnforcementValidationException passes through unchanged. Anything else is wrapped in
            // a plain Exception.
            LOG_RES.logger().error("0001.0002", new Object[]{MethodType.POST, e.getMessage()}, e);
            throw new BadRequestException(e);

        } catch (EnforcementValidationException e) {
            LOG_RES.logger().error("0001.9999", e.getMessage(), e);
            throw e;

        } catch (Exception e) {
            LOG_RES.logger().error("0001.0002", new Object[]{MethodType.POST, e.getMessage()}, e);
            throw new Exception(e);

        } finally {
            // Runs on success and failure. The pipeline is emptied and the temp folder of any
            // extracted upload is removed before the response is written back through the cursor
            // obtained at the start.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            FileUtil.cleanUpTempFolder(importerContext.getExtractedFileLocation(), LOG_RES.logger());
        }
        //Modify respose to IData
        converter.convertToIData(response, pipelineCursor);
        pipelineCursor.destroy();
    }

    /**
     * Picks the per-service-type API manager from the engine and returns its operations manager,
     * used below for mocking and unmocking.
     */
    private IAPIOperationsManager getIapiOperationsManager(ServiceType type) {
        final APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        IBaseAPIManager mgr = engine.getAPIManager(type, IBaseAPIManager.class);
        return mgr.getAPIOperationsManager();
    }

    /**
     * PUT with no $path updates the whole API from the request. With a $path it runs one
     * APIRESTServiceOperation on the API named by $resourceID. The implementation and
     * gatewayEndpoints operations write their own HTTP response and return early. All other
     * operations convert an APIResponse into the cleared pipeline at the end.
     */
    @Paths({@Path(value = "/apis/{apiId}",
            operations = {
                    @ApiOperation(
                            httpMethod = "PUT",
                            authorizations = {@Authorization(value = "Basic")},
                            nickname = "updateAPI",
                            consumes = {"application/json", "multipart/form-data"},
                            produces = "application/json",
                            params = {
                                    @Parameter(value = "API Id for the API to be updated",
                                            name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                                    @Parameter(value = "When an API is updated using a URL / file, the existing tags will be overwritten if this value is true.",
                                            name = "overwriteTags", required = false, paramType = "query", dataType = "boolean", defaultValue = "false", example = "true"),
                                    @Parameter(value = "Input swagger / raml / wsdl file",
                                            name = "file", required = true, paramType = "formData", dataType = "file", example = "petstore.json"),
                                    @Parameter(value = "Name of the API",
                                            name = "apiName", required = true, paramType = "formData", dataType = "string", example = "Swagger Petstore"),
                                    @Parameter(value = "Description of the API",
                                            name = "apiDescription", required = false, paramType = "formData", dataType = "string", example = "This is a sample server Petstore server"),
                                    @Parameter(value = "Version of the API",
                                            name = "apiVersion", required = false, paramType = "formData", dataType = "string", example = "V1"),
                                    @Parameter(value = "Input file type",
                                            name = "type", required = true, paramType = "formData", dataType = "string", allowableValues = "swagger,raml,wsdl,openapi", example = "swagger"),
                                    @Parameter(value = "Name of the main file in the zip. Required when the input file is zip format",
                                            name = "rootFileName", required = false, paramType = "formData", dataType = "string", example = "mainFile.wsdl"),
                                    @Parameter(value = "API request payload",
                                            name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.GatewayAPI", addExamples = true)
                            },
                            responses = {
                                    @ApiResponse(code = 200,
                                            message = "Returns the updated API object",
                                            response = APIResponseCreate.class,
                                            addExamples = true),
                                    @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                    @ApiResponse(code = 400, message = "This status code shows when the user missed the mandatory fields like type, file/url/apiDefinition in the request or provide a invalid request body"),
                                    @ApiResponse(code = 401)}
                    )
            }
    ),
            @Path(value = "/apis/{apiId}/activate",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "PUT",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "activateAPI",
                                    value = "Activate an API so that API is exposed to consumers",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to be activated",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864")
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the API object after successful activation",
                                                    response = APIResponse.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 400, message = "This status code shows when the API is already in activated state or when no operations/resources are present or none are enabled"),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/tracing/enable",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "PUT",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "tracingEnable",
                                    value = "Enable tracing for an API",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id of the API for which tracing should be enabled.",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864")
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the API object after successfully enabling tracing",
                                                    response = GatewayAPI.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 400, message = "This status code shows error while enabling tracing for the API."),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),

            @Path(value = "/apis/{apiId}/deactivate",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "PUT",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "deactivateAPI",
                                    value = "Deactivate an API so that API is not exposed to consumers",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to be deactivated",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864")
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the API object after successful deactivation",
                                                    response = APIResponse.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 400, message = "This status code shows when the API is already in de-activated state"),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/tracing/disable",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "PUT",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "disableTracing",
                                    value = "Disable tracing for an API",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API for which tracing is disabled",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864")
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the API object after disabling tracing for an API",
                                                    response = GatewayAPI.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 400, message = "This status code shows when there is error while disabling tracing"),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/publish",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "PUT",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "publishAPI",
                                    value = "Publish API to the registered API Portal",
                                    consumes = {"application/json"},
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to be published",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),

                                            @Parameter(value = "API publish request payload",
                                                    name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.InputPublish", addExamples = true),
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the API object after successful publish",
                                                    response = APIResponseCreate.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 400, message = "This status code shows when the user missed the mandatory portalGatewayId or invalid portalGatewayId in the request body"),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)}
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/unpublish",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "PUT",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "unpublishAPI",
                                    value = "Unpublish API from the registered API Portal",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to be unpublished",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the API object after successful unpublish",
                                                    response = APIResponseCreate.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 400, message = "This status code shows when the user missed the mandatory portalGatewayId or invalid portalGatewayId in the request body"),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)}
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/mock/enable",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "PUT",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "enableMockAPI",
                                    value = "" +
                                            "In API Gateway, you can mock an API implementation. API Gateway lets you mock an API by simulating the native service. "
                                            + "API Mocking is useful feature in API first approach, where in the provider may choose to expose the mocked API to the consumers when the actual API doesn't exist or isn't complete. \n"
                                            + " In API Gateway, when you enable mocking for an API, a default mock response is created for each combination of resource, operation, status code and content-type based on the example and schema set in the API definition. As an API Provider, you can add or modify the default mock responses.\n"
                                            + "\nYou can specify conditions at the operation level and configure IS services at the API level for a mocked API in the update API operation. "
                                            + "At runtime, when the mocked API is invoked instead of calling the native service, API Gateway returns the mocked response to the consumer based on the below priorities:\n" +
                                            "1. If any of the conditions for the invoked operation satisfies, API Gateway returns the associated mocked response.\n" +
                                            "2. If no condition is specified or none of the condition for the invoked operation is satisfied, then API Gateway will return \n" +
                                            "a. the response from an IS service, if an IS service is configured " +
                                            "b. default mocked response, if no IS services are configured",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to be activated",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                                            @Parameter(value = "Flag to retain generated mocked responses. When this is set to true, default mocked responses will be retained. If it's set to false, new default mocked responses will be generated using the examples, schema in the API",
                                                    name = "retainDefaultMockResponses", required = false, paramType = "query", dataType = "boolean", example = "true", defaultValue = "false")
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the API object after successfully enabling mocking of an API",
                                                    response = APIResponse.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 400, message = "This status code shows when the API is already in activated state or when invalid json or xml is provided in the example part of the operation"),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/mock/disable",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "PUT",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "disableMockAPI",
                                    value = "Once API is disabled from mocking capability, at runtime all the API invocations are redirected to the native service instead of sending the mocked response",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to be deactivated",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864")
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the API object after successful disabling mocking of an API",
                                                    response = APIResponse.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 400, message = "This status code shows when the API is already in activated state or in mocked state"),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/implementation",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "PUT",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "notifyAPIImplementation",
                                    value = "An API Provider tool can use this operation to update the API in APIGateway after completion of its implementation in their end",
                                    consumes = {"multipart/form-data"},
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to be updated",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                                            @Parameter(value = "API publish request payload",
                                                    name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.InputAPIImplementation", addExamples = true),

                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the updated API object",
                                                    response = APIResponse.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 400, message = "This status code shows when the user missed the mandatory fields like type, file/url/apiDefinition in the request or provide a invalid request body"),
                                            @ApiResponse(code = 401)}
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/gatewayEndpoints",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "PUT",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "gatewayEndpoints",
                                    value = "This operation can be used to manage the Gateway endpoints of an API",
                                    consumes = {"application/json"},
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to be updated",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                                            @Parameter(value = "API Gateway endpoints request payload",
                                                    name = "body", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.InputGatewayEndpoints", addExamples = true),
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns status of the operation along with request payload",
                                                    response = APIResponse.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 400, message = "This status code shows when the user provide an invalid request body"),
                                            @ApiResponse(code = 401)}
                            )
                    }
            ),
    })
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        final APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        final Converter converter = getImporterContextConveter();
        APIResponse response = null;
        IDataCursor pipelineCursor = pipeline.getCursor();
        String apiId = IDataUtil.getString(pipelineCursor, "$resourceID");
        // Runs before the try, so an AuthorizationException here skips the catch blocks' logging
        // and rewrapping and the finally's pipeline clearing.
        validateTeam(apiId);
        String path = IDataUtil.getString(pipelineCursor, "$path");
        // Read once per request and reused for both the full update and the sub-operations.
        boolean hotDeploymentEnabled = PolicyHotDeploymentHelper.isHotDeploymentEnabled();
        ImporterContext context = null;
        APIManager apiManager =  (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        IApiRuntimeManager apiRuntimeManager = (IApiRuntimeManager) BeanConfigUtil.getInstance().getBean("runtimeServiceProvider");
        try {

            // A missing API yields a NOT_FOUND response that is converted into the pipeline
            // normally, not an exception.
            BaseGatewayAPI api = engine.getAPI(apiId);
            if(api == null){
                response = new APIResponse();
                response.setResponseStatus(APIResponse.ResponseStatus.NOT_FOUND);
                response.setErrorReason("Api with ID "+ apiId + "does not exists");
            }else if (apiId == null || path == null) {
                if(apiId != null){
                    ImporterContext importerContext = (ImporterContext) converter.convertAndValidate(pipelineCursor);
                    //URL not mentioned while updating a rest api config
                    if(importerContext.getUrl() == null && importerContext.getFileName() == null && importerContext.getRootFileName() == null){
                        // No URL, file name or root file name was given, so the update is typed
                        // "apigateway" rather than as an import of a definition.
                        importerContext.setType("apigateway");
                    }
                    // Captured before the update changes the stored API. Editing an API that is
                    // active also requires the activate/deactivate permission.
                    boolean isActiveApi = api.getIsActive(); // get the active state of api before update
                    if (isActiveApi) {
                        UMCUtil.authorize("Activate/Deactivate APIs", MethodType.PUT, "apis Edit active API");
                    }
                    importerContext.setOperation("update");
                    importerContext.setApiId(apiId);
                    // The context is told to hot-deploy only when the feature is on and the API
                    // was active.
                    importerContext.setHotDeployActive(hotDeploymentEnabled && isActiveApi);
                    // An absent overwriteTags leaves the existing tags in place.
                    Boolean overwriteTags = IDataUtil.getBoolean(pipelineCursor, "overwriteTags");
                    // default to inherit the tags if not set in the request
                    importerContext.setOverwriteTags(overwriteTags == null ? false : overwriteTags);
                    importerContext.setUrlVersion(ResourceHandlerUtils.getInstance().extractVersion());
                    response = apiManager.updateApi(api, importerContext);
                    // Re-reads the API because updateApi stored a new state, then reactivates it.
                    // SOAP APIs get their reference folder created before activation and cleaned
                    // afterwards.
                    if (hotDeploymentEnabled && isActiveApi) {
                        api = engine.getAPI(apiId);
                        if (api.isSoapAPI()) {
                            SOAPGatewayAPI.createReferenceFolder(api, logger);
                        }
                        engine.activateAPI(api, false, true, true, response);
                        if (api.isSoapAPI()) {
                            ((SOAPGatewayAPI) api).cleanReferencedFolder(log.getLogger());
                        }
                    }
                }else{
                    // A PUT without an API id is refused after the pipeline is emptied and the
                    // error is logged.
                    Service.doInvoke("pub.flow", "clearPipeline", pipeline);
                    Object[] args = {MethodType.PUT};
                    String msg = LOG_RES.getLocalizedMessage("0001.0006", args);
                    LOG_RES.logger().error("0001.0006",args);
                    throw new MethodNotAllowedException(msg);
                }
            } else {
                // Maps the sub-path to an enum constant: "mock/enable" becomes "mock_enable",
                // "tracing/disable" becomes "tracing_disable" and "gatewayEndpoints" becomes
                // "gatewayendpoints". A path with no matching constant makes valueOf throw
                // IllegalArgumentException, which the generic catch below wraps.
                APIRESTServiceOperation operation = APIRESTServiceOperation.valueOf(path.replace('/', '_').toLowerCase());

                // A fresh context carries only the API id plus whatever each operation adds.
                context = new ImporterContext();
                context.setApiId(apiId);

                // The operations manager matches the API's own service type.
                final IAPIOperationsManager operationsManager
                          = getIapiOperationsManager(api == null ? ServiceType.REST : CommonUtils.getAPIType(api.getType()));
                // With hot deployment on, the context records whether the API is active. Mock
                // enable or disable on an active API is then rejected as a bad request. With hot
                // deployment off this check is skipped.
                if (hotDeploymentEnabled && api != null) {
                    context.setHotDeployActive(api.getIsActive());
                    if (api.getIsActive() && (operation == APIRESTServiceOperation.mock_enable || operation == APIRESTServiceOperation.mock_disable)) {
                        log.logAndThrowException("0001.0009", new Object[] {
                            "update API",
                            "API mocking may not be enabled or disabled while API is active. apiName " + api.getApiName() }, "info", "badRequest");
                    }
                }
                switch (operation) {
                    case activate:
                        // Permission is checked before the manager changes the API's activation
                        // state.
                        UMCUtil.authorize("Activate/Deactivate APIs", MethodType.PUT, "apis Activation");
                        response = apiManager.activateAPI(api, context);
                        break;

                    case deactivate:
                        UMCUtil.authorize("Activate/Deactivate APIs", MethodType.PUT, "apis  De Activation");
                        response = apiManager.deactivateAPI(api, context);
                        break;

                    case publish:
                        logger.debugString(() -> "Calling API publish");
                        UMCUtil.authorize("Publish API to API Portal", MethodType.PUT, "apis  Publish to API Portal");

                        // Publishing reads the API through APIManager rather than the engine. The
                        // portal id, communities, endpoints and SOAP publish methods come from the
                        // request body.
                        GatewayAPI apiToPublish = apiManager.getApi(apiId);

                        String portalGatewayId = IDataUtil.getString(pipelineCursor, "portalGatewayId");
                        String[] communities = IDataUtil.getStringArray(pipelineCursor, "communities");
                        String[] endpoints = IDataUtil.getStringArray(pipelineCursor, "endpoints");
                        String pubSOAPMethods = IDataUtil.getString(pipelineCursor, "pubSOAPMethods");

                        ApiPublishMetaData metaData = new ApiPublishMetaData();
                        // Absent arrays stay null rather than becoming empty lists.
                        // publishApiToPortal treats null or empty communities as a request for the
                        // fixed default community.
                        metaData.setCommunities(communities == null ? null : Arrays.asList(communities));
                        metaData.setEndpoints(endpoints == null ? null : Arrays.asList(endpoints));
                        metaData.setPubSOAPMethods(pubSOAPMethods);

                        response = publishApiToPortal(apiToPublish, portalGatewayId, metaData);
                        break;

                    case unpublish:
                        UMCUtil.authorize("Publish API to API Portal", MethodType.PUT, "apis  Publish to API Portal");
                        String portalId = IDataUtil.getString(pipelineCursor, "portalGatewayId");
                        // Parsed with Boolean.parseBoolean, so "TRUE" and "true" both force, and
                        // an absent value means false.
                        String forceUnpublish = IDataUtil.getString(pipelineCursor, "forceUnpublish");
                        GatewayAPI apiToUnpublish = apiManager.getApi(apiId);
                        response = unpublishApiFromPortal(apiToUnpublish, portalId, Boolean.parseBoolean(forceUnpublish));
                        break;

                    case mock_enable:
                        logger.debugString(() -> "Request received to enable the mock for API");
                        String retainDefaultMockResponsesStr = IDataUtil.getString(pipelineCursor, "retainDefaultMockResponses");
                        // Only the exact string "true" retains existing mock responses. "True" or
                        // an absent value regenerates them.
                        boolean retainDefaultMockResponse = retainDefaultMockResponsesStr != null && "true".equals(retainDefaultMockResponsesStr);
                        context.setRetainDefaultMockResponse(retainDefaultMockResponse);
                        // The operations manager reports its outcome through
                        // context.getResponse(). The mocked copy is stored and put in the response
                        // only when that status is SUCCESS.
                        BaseGatewayAPI mockedAPI = operationsManager.mockAPI(api, context);
                        response = context.getResponse();
                        if (APIResponse.ResponseStatus.SUCCESS == response.getResponseStatus()) {
                            logger.debugString(() -> "Updated the API by adding the mocked attributes");
                            engine.updateAPI(api, mockedAPI);
                            logger.debugString(() -> "Updated the mocked API in the ES");
                            CommonUtils.setAPIResponse(api.getId(), response, mockedAPI);
                        }
                        break;

                    case mock_disable:
                        logger.debugString(() -> "Request received to disable the mock for API");
                        // Mirrors mock_enable: the unmocked copy is stored only on SUCCESS.
                        BaseGatewayAPI unmockedAPI = operationsManager.unmockAPI(api, context);
                        response = context.getResponse();
                        if (APIResponse.ResponseStatus.SUCCESS == response.getResponseStatus()) {
                            logger.debugString(() -> "Updated the API by removing the mocked attributes");
                            engine.updateAPI(api, unmockedAPI);
                            logger.debugString(() -> "Updated the unmocked API in the ES");
                            CommonUtils.setAPIResponse(api.getId(), response, unmockedAPI);
                        }
                        break;

                    case implementation:
                        logger.debugString(() -> "Request received to update API after its implementation");
                        // Builds a JSON response from the pipeline and sends it with setResponse2,
                        // then returns. The converter call at the end is skipped, while the
                        // finally block still clears the pipeline.
                        response = updateAPIImplementation(api, context, pipelineCursor, operationsManager, apiManager, engine, converter, pipeline, hotDeploymentEnabled);
                        IData output = getCustomizedResponse(pipeline, response);
                        Service.doInvoke("pub.flow", "setResponse2", output);
                        return;

                    case gatewayendpoints:
                            logger.debugString(() -> "Request received to manage the Gateway endpoints of the API");
                            // Same early-return pattern as implementation. getCustomizedResponse
                            // throws for NOT_FOUND, BAD_REQUEST and ERROR outcomes.
                            response = manageGatewayEndpoints(api, pipelineCursor, engine);
                            IData gatewayEndpointsOutput = getCustomizedResponse(pipeline, response);
                            Service.doInvoke("pub.flow", "setResponse2", gatewayEndpointsOutput);
                            return;

                    case tracing_enable:
                        logger.debugString(() -> "Request received to enable tracing for the API");
                        // Persists the flag first, then updates the deployed runtime copy when the
                        // API has one, then sends the tracing notification.
                        api.setTracingEnabled(true);
                        engine.getApiPersistenceManager().saveEntity(api.getId(), api);
                        if (apiRuntimeManager.getService(apiId) != null) {
                            apiRuntimeManager.getService(apiId).getGatewayAPI().setTracingEnabled(true);
                        }
                        ((DefaultAPIGatewayEngine)engine).getApiNotificationManager().sendApiTracingStatusNotification(api);
                        response = new APIResponse();
                        CommonUtils.setAPIResponse(context.getApiId(), response, api);
                        break;

                    case tracing_disable:
                        logger.debugString(() -> "Request received to disable tracing for the API");
                        api.setTracingEnabled(false);
                        engine.getApiPersistenceManager().saveEntity(api.getId(), api);
                        // The runtime copy is changed only when apiRuntimeManager has a service
                        // for this API. Otherwise only the stored API changes.
                        if (apiRuntimeManager.getService(apiId) != null) {
                            apiRuntimeManager.getService(apiId).getGatewayAPI().setTracingEnabled(false);
                        }
                        ((DefaultAPIGatewayEngine)engine).getApiNotificationManager().sendApiTracingStatusNotification(api);
                        response = new APIResponse();
                        CommonUtils.setAPIResponse(context.getApiId(), response, api);
                        break;

                    // Reached for constants with no case above, such as isnode.
                    default:
                        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
                        Object[] args = {MethodType.PUT};
                        String msg = LOG_RES.getLocalizedMessage("0001.0006", args);
                        LOG_RES.logger().error("0001.0006", args);
                        throw new MethodNotAllowedException(msg);
                }
             }
        } catch(BadRequestException e){
            // Rethrown without logging or wrapping, so its message reaches the caller as it is.
            throw e;
        } catch (ApiGatewayPublishException e) {
            LOG_RES.logger().error("0001.9999", e.getMessage(), e);
            throw e;
        } catch (EnforcementValidationException e) {
            LOG_RES.logger().error("0001.9999", e.getMessage(), e);
            throw e;

        } catch(AuthorizationException e) {
            // Rewrapped with the localized message, and the original exception is not attached as
            // the cause.
            Object [] args = {MethodType.PUT, e.getMessage()};
            String msg = LOG_RES.getLocalizedMessage("0001.0002", args);
            LOG_RES.logger().error("0001.0002", args, e);
            throw new AuthorizationException(msg);
        } catch(Exception e){
            // Any other failure, including an unknown sub-path, is logged and rethrown as a plain
            // Exception that keeps the original as its cause.
            Object [] args = {MethodType.PUT, e.getMessage()};
            String msg = LOG_RES.getLocalizedMessage("0001.0002", args);
            LOG_RES.logger().error("0001.0002", args, e);
            throw new Exception(msg, e);
        } finally {
            // Runs on every exit from the try, including the early returns and every exception
            // thrown inside it.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);

        }
        //Modfiy respose to IData
        converter.convertToIData(response, pipelineCursor);
        pipelineCursor.destroy();
    }

    /**
     * Writes responseStatus, plus errorReason or reason, into the pipeline. It drops the routing
     * keys and serializes what remains to JSON. The result is an output document holding
     * responseString and contentType. A NOT_FOUND, BAD_REQUEST or ERROR outcome is then thrown
     * instead of returned.
     */
    private IData getCustomizedResponse(IData pipeline, APIResponse response) throws Exception {
        IData output = IDataFactory.create();
        IDataCursor odc = output.getCursor();
        IDataCursor cursor = pipeline.getCursor();
        if(APIResponse.ResponseStatus.SUCCESS == response.getResponseStatus()){
            IDataUtil.put(cursor, "responseStatus", APIResponse.ResponseStatus.SUCCESS.name());
        } else if(APIResponse.ResponseStatus.ERROR == response.getResponseStatus()) {
            IDataUtil.put(cursor, "responseStatus", APIResponse.ResponseStatus.ERROR.name());
            IDataUtil.put(cursor, "errorReason", response.getErrorReason());
        } else {
            IDataUtil.put(cursor, "responseStatus", APIResponse.ResponseStatus.ERROR.name());
            IDataUtil.put(cursor, "reason", "" + response.getReason());
        }
        // The routing keys are removed so the JSON carries only the request fields and the status
        // keys added above.
        IDataUtil.remove(cursor, "$resourceID");
        IDataUtil.remove(cursor,"$path");
        // The whole remaining pipeline is serialized, so the response echoes the request payload
        // next to responseStatus.
        odc.insertAfter("responseString", com.zallador.apigateway.is.util.CommonUtils.documentToJsonString(pipeline));
        odc.insertAfter("contentType", "application/json");
        odc.destroy();
        if(response.getResponseStatus() == APIResponse.ResponseStatus.NOT_FOUND){
            throw new NotFoundException(response.getErrorReason());
        }
        if(response.getResponseStatus() == APIResponse.ResponseStatus.BAD_REQUEST){
            throw new BadRequestException(response.getErrorReason());
        }
        // An ERROR with no reason becomes a plain Exception. An ERROR with a reason becomes an
        // EnforcementValidationException whose reason is cast to a List.
        if(response.getResponseStatus() == APIResponse.ResponseStatus.ERROR){
            if(response.getReason() == null){
                throw new Exception(response.getErrorReason());
            }else{
                throw new EnforcementValidationException(response.getErrorReason(), (List)response.getReason());
            }
        }
        return output;
    }

    /**
     * Updates the gateway endpoints of an API.
     *
     * @param api
     *     the Gateway API to be updated with new gateway endpoints
     * @param pipelineCursor
     *     pipelineCursor to get gateway endpoints request payload
     *
     * @return the APIResponse with success or error
     * @throws Exception
     *     on error
     */
    private APIResponse manageGatewayEndpoints(BaseGatewayAPI api, IDataCursor pipelineCursor,
            APIGatewayEngine engine) throws Exception {
        // A missing gatewayEndpoints element is reported as a BAD_REQUEST response rather than
        // thrown. getCustomizedResponse later turns that response into a BadRequestException.
        APIResponse response = new APIResponse();
        IData gatewayEndpointsIData = IDataUtil.getIData(pipelineCursor, "gatewayEndpoints");
        if (gatewayEndpointsIData != null) {
            logger.debugString(() -> "Updating the gateway endpoints for this api");
            // Takes a copy because updateGatewayEndpoints edits the API's own map in place. The
            // copy is what the catch restores on the API object.
            Map<String, String> originalGatewayEndpoints = api.getGatewayEndpoints() == null
                    ? new HashMap<>()
                    : new HashMap<>(api.getGatewayEndpoints());
            try {
                validateGatewayEndpointsPayload(gatewayEndpointsIData, response);
                // Changes are applied and the API is stored only when validation did not mark the
                // response BAD_REQUEST.
                if (response.getResponseStatus() != APIResponse.ResponseStatus.BAD_REQUEST) {
                    updateGatewayEndpoints(api, gatewayEndpointsIData);
                    engine.updateAPI(api, api);
                    response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
                }
                return response;
            } catch (Exception e) {
                // The in-memory endpoint map is put back before the exception is rethrown.
                api.setGatewayEndpoints(originalGatewayEndpoints);
                logger.errorStackTrace(String.format("Gateway endpoints update failed for api id %s . %s",api.getId(), e.getMessage()),e);
                throw e;
            }
        } else {
            response.setResponseStatus(APIResponse.ResponseStatus.BAD_REQUEST);
            response.setErrorReason(String.format("Request payload does not have the element '%s'", "gatewayEndpoints"));
            return response;
        }

    }

    /**
     * Validates the gateway endpoints action to add, update or remove
     *
     * @param gatewayEndpointsIData
     *     the IData object with gateway endpoints action - add, update or remove
     * @param response
     *     the response to be communicated back with success or error
     */
    private void validateGatewayEndpointsPayload(IData gatewayEndpointsIData, APIResponse response) {
        // Passes when at least one of add, update or remove is present. Several may be sent
        // together.
        if (IDataUtil.get(gatewayEndpointsIData.getCursor(), GATEWAY_ENDPOINTS_ADD) == null
                && IDataUtil.get(gatewayEndpointsIData.getCursor(), GATEWAY_ENDPOINTS_UPDATE) == null
                && IDataUtil.get(gatewayEndpointsIData.getCursor(), GATEWAY_ENDPOINTS_REMOVE) == null) {
            response.setResponseStatus(APIResponse.ResponseStatus.BAD_REQUEST);
            response.setErrorReason(String.format("Request body should contain one element from %s, %s or %s",
                    GATEWAY_ENDPOINTS_ADD, GATEWAY_ENDPOINTS_UPDATE, GATEWAY_ENDPOINTS_REMOVE));
        } else {
            response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
        }
    }

    /**
     * Updates an API after its implementation is done. It can rewrite routing endpoints from
     * nativeBaseURLs, unmock a mocked API, and set the maturity state. It then redeploys the API
     * if hot deployment is on and the API was active. An early return passes on the first
     * non-SUCCESS step.
     */
    private APIResponse updateAPIImplementation(BaseGatewayAPI api, ImporterContext context, IDataCursor pipelineCursor,
                                                IAPIOperationsManager operationsManager, APIManager apiManager, APIGatewayEngine engine,
                                                Converter converter, IData pipeline, boolean isHotDeploymentEnabled) throws Exception {
        APIResponse response = null;
        // Only SOAP and REST APIs are accepted. Any other type returns BAD_REQUEST without
        // changes.
        if (!api.isSoapAPI() && !api.isRestAPI()) {
            response = new APIResponse();
            response.setResponseStatus(APIResponse.ResponseStatus.BAD_REQUEST);
            response.setErrorReason("Update API Implementation is not supported for " + api.getType()
                    + " API. It is supported only for SOAP and REST type of APIs");
            return response;
        }
        String[] nativeBaseURLs = IDataUtil.getStringArray(pipelineCursor, "nativeBaseURLs");
        String maturityState = IDataUtil.getString(pipelineCursor, "maturityState");
        boolean isMaturityStateUpdated = false;
        // Captured before any change so the redeploy decision reflects the state at request time.
        boolean isActiveApi = api.getIsActive(); // get the active state of api before update
        PolicyManager policyManager =  (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
        // update the routing policy if user wants to override
        if (nativeBaseURLs != null) {
            // A failure to update routing ends the request before the mock state or maturity state
            // are touched.
            response = updateRoutingPolicies(pipelineCursor, nativeBaseURLs, policyManager, api, engine);
            if (APIResponse.ResponseStatus.SUCCESS != response.getResponseStatus()) {
                return response;
            }
        }

        // if mocked API, unmock API and update as implemented
        if (api.getMockService() != null && api.getMockService().getEnableMock()) {
            // The context is flagged as an API-first implementation before unmocking. If a
            // maturity state was sent, it is applied to the unmocked copy, which is then stored.
            context.setAPIFirstImplementation(true);
            BaseGatewayAPI updatedAPI = operationsManager.unmockAPI(api, context);
            response = context.getResponse();
            if (APIResponse.ResponseStatus.SUCCESS != response.getResponseStatus()) {
                return response;
            }
            logger.debugString(() -> "Updated the API by removing the mocked attributes");
            if (maturityState != null) {
                updatedAPI.setMaturityState(maturityState);
            }
            engine.updateAPI(updatedAPI, api);
            // Marks the maturity state as handled, so the separate maturity update below does not
            // run for a mocked API.
            isMaturityStateUpdated = true;
            logger.debugString(() -> "Updated the unmocked API in the ES");
        }
        // update the maturity state in case not updated for unmocked API
        if (maturityState != null && !isMaturityStateUpdated) {
            // For an API that was not mocked, the maturity state is set and stored on its own.
            api.setMaturityState(maturityState);
            engine.updateAPI(api, api);
            logger.debugString(() -> "Updated the API with maturitySate '" + maturityState + "'");
            if (response == null) {
                response = new APIResponse();
            }
            response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
        }
        // redeploy the API if it was active before the update
        if (isHotDeploymentEnabled && isActiveApi) {
            // Re-reads the stored API before activation so the redeployment uses the state saved
            // above.
            api = engine.getAPI(api.getId());
            if (api.isSoapAPI()) {
                SOAPGatewayAPI.createReferenceFolder(api, logger);
            }
            engine.activateAPI(api, true, true, true, response);
            if (api.isSoapAPI()) {
                ((SOAPGatewayAPI) api).cleanReferencedFolder(log.getLogger());
            }
        }

        if (response == null) {
            response = new APIResponse();
        }
        // Any path that reaches here reports SUCCESS, overwriting earlier statuses.
        response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
        return response;
    }

    /**
     * Updates the gateway endpoints of an API.
     *
     * @param api
     *     the Gateway API to be updated with new gateway endpoints
     * @param gatewayEndpointsIData
     *     the IData object with gateway endpoints payload
     */
    private void updateGatewayEndpoints(GatewayAPI api, IData gatewayEndpointsIData) throws Exception {
        // Applies add, then update, then remove to the API's endpoint map, which maps endpoint
        // names to gateway endpoints. Example: add {endpointName:"e1", gatewayEndpoint:"/x"}
        // together with remove {endpointName:"e1"} in one request adds e1 and then removes it.
        IDataMap gatewayEndpointsIDataMap = new IDataMap(gatewayEndpointsIData);
        // When the API already has a map it is changed in place, which is why
        // manageGatewayEndpoints keeps a copy first.
        Map<String, String> gatewayEndpoints = api.getGatewayEndpoints() == null
                ? new HashMap<>()
                : api.getGatewayEndpoints();
        // Add and update are skipped when their value is absent, not a document, or an empty
        // document.
        if (gatewayEndpointsIDataMap.get(GATEWAY_ENDPOINTS_ADD) instanceof IData) {
            IDataMap addIData = new IDataMap((IData) gatewayEndpointsIDataMap.get(GATEWAY_ENDPOINTS_ADD));
            if (!addIData.isEmpty()) {
                String endpointName = (String) addIData.get("endpointName");
                String gatewayEndpoint = (String) addIData.get("gatewayEndpoint");
                validateAddGatewayEndpoint(api, endpointName, gatewayEndpoint, gatewayEndpoints);
                // The raw gatewayEndpoint is stored, not the normalized form that validation
                // compares against.
                gatewayEndpoints.put(endpointName, gatewayEndpoint);
            }
        }
        if (gatewayEndpointsIDataMap.get(
                GATEWAY_ENDPOINTS_UPDATE) instanceof IData) {
            IDataMap updateIData = new IDataMap(
                    (IData) gatewayEndpointsIDataMap.get(GATEWAY_ENDPOINTS_UPDATE));
            if (!updateIData.isEmpty()) {
                String oldEndpointName = (String) updateIData.get("oldEndpointName");
                String newEndpointName = (String) updateIData.get("newEndpointName");
                String gatewayEndpoint = (String) updateIData.get("gatewayEndpoint");
                validateUpdateGatewayEndpoint(api, oldEndpointName, newEndpointName, gatewayEndpoint,
                        gatewayEndpoints);
                // Rename and re-point in one step. Example: oldEndpointName "a", newEndpointName
                // "b" and gatewayEndpoint "/y" remove "a" and store b to /y.
                gatewayEndpoints.remove(oldEndpointName);
                gatewayEndpoints.put(newEndpointName, gatewayEndpoint);
            }
        }
        if (gatewayEndpointsIDataMap.get(
                GATEWAY_ENDPOINTS_REMOVE) instanceof IData) {
            IDataMap removeIData = new IDataMap(
                    (IData) gatewayEndpointsIDataMap.get(GATEWAY_ENDPOINTS_REMOVE));
            // Remove requires a non-blank endpointName. Removing a name that is not in the map
            // changes nothing.
            String endpointName = (String) removeIData.get("endpointName");
            if (StringUtils.isBlank(endpointName)) {
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0192"));
            } else {
                gatewayEndpoints.remove(endpointName);
            }
        }
        // Stores the map back so an API that had none gets the newly created map.
        api.setGatewayEndpoints(gatewayEndpoints);
    }

    /**
     * Validates the gateway endpoint payload to be added before it is being added to the API
     *
     * @param api
     *     the GatewayAPI to which the gateway endpoint is to be added
     * @param endpointName
     *     the new endpoint name
     * @param gatewayEndpoint
     *     the new gateway endpoint
     * @param existingGatewayEndpoints
     *     the existing gateway endpoints from the GatewayAPI
     */
    public void validateAddGatewayEndpoint(GatewayAPI api, String endpointName, String gatewayEndpoint,
            Map<String, String> existingGatewayEndpoints) {
        // Rejects a blank name or endpoint, a name already in use, the default endpoint pattern,
        // and an endpoint equal to an existing value. It then applies the character check of
        // URLAliasesManager. The comparisons use the normalized form of the new endpoint.
        String normalizedGatewayEndpoint = URLAliasesManager.getNormalizedGatewayEndpoint(gatewayEndpoint);
        if (StringUtils.isBlank(endpointName) || StringUtils.isBlank(gatewayEndpoint)) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0190"));
        } else {
            // check for endpoint name duplication
            if (existingGatewayEndpoints.get(endpointName) != null) {
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0185"));
            }
            // check for default URL
            if ("${defaultPrefix}/${apiName}/${apiVersion}".equals(normalizedGatewayEndpoint)) {
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0197"));
            }

            // check for gateway endpoint duplication
            for (Map.Entry<String, String> existingGatewayEndpointEntry : existingGatewayEndpoints.entrySet()) {
                // An equal existing value is reported with the name of the entry that already
                // holds it.
                if (existingGatewayEndpointEntry.getValue().equals(normalizedGatewayEndpoint)) {
                    throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0196", existingGatewayEndpointEntry.getKey()));
                }
            }

            // validate invalid characters
            URLAliasesManager.checkForInvalidChars(api, gatewayEndpoint);
        }
    }

    /**
     * Validates the gateway endpoint payload to be updated before it is being updated in the API
     */
    public void validateUpdateGatewayEndpoint(GatewayAPI api, String oldEndpointName, String newEndpointName,
            String gatewayEndpoint,
            Map<String, String> existingGatewayEndpoints) {
        // Same checks as for an add, except that keeping the same name is allowed. The entry being
        // updated is also left out of the duplicate-value check, so an endpoint can be re-saved
        // with its current value.
        String normalizedGatewayEndpoint = URLAliasesManager.getNormalizedGatewayEndpoint(gatewayEndpoint);
        if (StringUtils.isBlank(oldEndpointName) || StringUtils.isBlank(newEndpointName)
                || StringUtils.isBlank(gatewayEndpoint)) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0191"));
        } else {
            // check for new endpoint name duplication
            if (!oldEndpointName.equals(newEndpointName) && existingGatewayEndpoints.get(newEndpointName) != null) {
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0185"));
            }

            // check for default URL
            if ("${defaultPrefix}/${apiName}/${apiVersion}".equals(normalizedGatewayEndpoint)) {
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0197"));
            }

            // check for gateway endpoint duplication
            for (Map.Entry<String, String> existingGatewayEndpointEntry : existingGatewayEndpoints.entrySet()) {
                if (existingGatewayEndpointEntry.getValue().equals(normalizedGatewayEndpoint)
                        && !existingGatewayEndpointEntry.getKey().equals(oldEndpointName)) {
                    throw new BadRequestException(LOG_RES.getLocalizedMessage("0001.0196", existingGatewayEndpointEntry.getKey()));
                }
            }

            // validate invalid characters
            URLAliasesManager.checkForInvalidChars(api, gatewayEndpoint);
        }
    }

    /**
     * Turns any exception into an ERROR response carrying its message. An API with no
     * routing-stage enforcement counts as SUCCESS and is left unchanged.
     */
    private APIResponse updateRoutingPolicies(IDataCursor pipelineCursor, String[] nativeBaseURLs, PolicyManager policyManager, BaseGatewayAPI api, APIGatewayEngine engine) {

        APIResponse  response = new APIResponse();
        PolicyEnforcements routingPolicyEnforcements = null;
        try {
            routingPolicyEnforcements = getRoutingPolicyEnforcements(api.getId(), pipelineCursor);
        } catch (Exception e) {
            e.printStackTrace();
            response.setResponseStatus(APIResponse.ResponseStatus.ERROR);
            response.setErrorReason(e.getMessage());
            return response;
        }

        if (routingPolicyEnforcements == null) {
            // no routing policy configured
            response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
            return response;
        }

        // Only the first enforcement of the routing stage is used. Its object id names the policy
        // action that is edited.
        Enforcement enforcement = routingPolicyEnforcements.getEnforcements().iterator().next();
        String policyActionId = enforcement.getEnforcementObjectId();
        PolicyAction policyAction = policyManager.getPolicyAction(policyActionId);

        // update the routing policy
        try {
            updateRoutingEndpoints(policyAction, nativeBaseURLs, policyManager, api, engine);
        } catch (Exception e) {
            e.printStackTrace();
            response.setResponseStatus(APIResponse.ResponseStatus.ERROR);
            response.setErrorReason(e.getMessage());
            return response;
        }
        response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
        return response;
    }

    /**
     * Rewrites the target URL of the routing policy action from the first native base URL.
     * Load-balancer, custom-header, outbound-auth and JMS templates are left unchanged. Nothing is
     * saved unless a matching parameter was rewritten.
     */
    private void updateRoutingEndpoints(PolicyAction policyAction, String[] nativeBaseURLs, PolicyManager policyManager, BaseGatewayAPI api, APIGatewayEngine engine) throws Exception {

        boolean isPolicyActionModified = false;
        String policyActionTemplateKey = policyAction.getTemplateKey();

        // A null or empty URL array leaves the policy action alone.
        if (nativeBaseURLs != null && nativeBaseURLs.length > 0) {
            if("loadBalancerRouting".equals(policyActionTemplateKey) ||
                    "customHttpHeaders".equals(policyActionTemplateKey) ||
                    "outboundTransportAuthentication".equals(policyActionTemplateKey) ||
                    "jmsRouting".equals(policyActionTemplateKey) ||
                    "jmsProperties".equals(policyActionTemplateKey)) {
                // the endpoints of these policy actions are left unchanged
            } else {
                List<PolicyActionParameter> policyActionParameters = policyAction.getParameters();
                for(PolicyActionParameter policyActionParameter : policyActionParameters)
                {
                    String policyActionParameterTemplateKey = policyActionParameter.getTemplateKey();
                    if("straightThroughRouting".equals(policyActionTemplateKey)) {
                        if ("endpointUri".equals(policyActionParameterTemplateKey)) {
                            String stripEndNativeBaseURL = StringUtils.stripEnd(nativeBaseURLs[0], "/");
                            String updatedEndpoint;
                            if(api instanceof GraphQLGatewayAPI){
                                updatedEndpoint = stripEndNativeBaseURL + "${sys:query_string}";
                            } else {
                                updatedEndpoint = stripEndNativeBaseURL + "/${sys:resource_path}";
                            }
                            policyActionParameter.setValues(new ArrayList<>(Collections.singleton(updatedEndpoint)));
                            isPolicyActionModified = true;
                        }
                    } else if("contentBasedRouting".equals(policyActionTemplateKey)
                            || "contextBasedRouting".equals(policyActionTemplateKey)
                            || "dynamicRouting".equals(policyActionTemplateKey)) {
                        // Content-, context- and dynamic-routing actions get the same value on
                        // each routeTo parameter, so every route now points at the first native
                        // base URL.
                        if ("routeTo".equals(policyActionParameterTemplateKey)) {
                            String stripEndNativeBaseURL = StringUtils.stripEnd(nativeBaseURLs[0], "/");
                            String updatedEndpoint;
                            if(api instanceof GraphQLGatewayAPI){
                                updatedEndpoint = stripEndNativeBaseURL + "${sys:query_string}";
                            } else {
                                updatedEndpoint = stripEndNativeBaseURL + "/${sys:resource_path}";
                            }
                            policyActionParameter.setValues(new ArrayList<>(Collections.singleton(updatedEndpoint)));
                            isPolicyActionModified = true;
                        }
                    }
                }
                // Saves only when a parameter was rewritten.
                if (isPolicyActionModified) {
                    savePolicyActionAndUpdateNativeEndpoints(policyAction, nativeBaseURLs, policyManager, api, engine);
                }
            }
        }
    }

    /**
     * The policy action is saved first, then the API's native endpoints and definition are
     * replaced, and finally the API is stored.
     */
    private void savePolicyActionAndUpdateNativeEndpoints(PolicyAction policyAction, String[] nativeBaseURLs, PolicyManager policyManager, BaseGatewayAPI api, APIGatewayEngine engine) throws Exception {
        // update the policy action
        policyManager.updatePolicyAction(policyAction,true);

        // update the Api native endpoint
        Set<Endpoint> nativeEndpoint = new HashSet<>();
        // Each URL becomes a non-alias endpoint that passes security headers. The set replaces the
        // API's previous native endpoints.
        for(String nativeBaseURL : nativeBaseURLs){
            Endpoint endpoint = new Endpoint();
            endpoint.setAlias(false);
            endpoint.setPassSecurityHeaders(true);
            endpoint.setUri(nativeBaseURL);
            nativeEndpoint.add(endpoint);
        }
        api.setNativeEndpoint(nativeEndpoint);

        // Update native endpoints in api definition for backward compatibility
        if(api.isRestAPI()) {
            // The REST definition's server list is replaced by one server per native URL.
            List<Server> servers = new ArrayList<>();
            for(String nativeBaseURL : nativeBaseURLs){
                servers.add(new Server().url(nativeBaseURL));
            }
            RestAPI apiDefinition = (RestAPI) api.getApiDefinition();
            apiDefinition.setServers(servers);
        }else if(api.isSoapAPI()){
            // The SOAP definition's native URIs are replaced. Other API types only get the native
            // endpoint set above.
            SOAPAPI apiDefinition = (SOAPAPI)api.getApiDefinition();
            Set<String> nativeUris = new HashSet<>();
            for(String nativeBaseURL : nativeBaseURLs){
                nativeUris.add(nativeBaseURL);
            }
            apiDefinition.setNativeUri(nativeUris);
        }
        // update the api
        engine.updateAPI(api, api);
    }

    /**
     * Returns the first enforcement group whose stage key is "routing", or null when none exists.
     */
    private PolicyEnforcements getRoutingPolicyEnforcements(String apiId, IDataCursor pipelineCursor) throws Exception {
        PolicyEnforcementsWrapper policyEnforcementsWrapper = getEnforcements(apiId, pipelineCursor);
        List<PolicyEnforcements> policyEnforcementsList = policyEnforcementsWrapper.getPolicyEnforcements();
        for(PolicyEnforcements policyEnforcements : policyEnforcementsList) {
            String stageKey = policyEnforcements.getStageKey();
            if("routing".equals(stageKey)) {
                return policyEnforcements;
            }
        }
        return null;
    }

    /**
     * GET picks its result from $resourceID, $path and query fields. Some sub-resources are
     * delegated to other handlers, which write the response themselves. The other branches each
     * fill one result variable, and the chain at the end converts whichever is set.
     */
    @Paths({@Path(value = "/apis",
            operations = {
                    @ApiOperation(
                            httpMethod = "GET",
                            authorizations = {@Authorization(value = "Basic")},
                            nickname = "getAPIs",
                            value = "Get all APIs or subset of APIs",
                            produces = "application/json",
                            params = {
                                    @Parameter(value = "API Ids for the API to be retrieved",
                                            name = "apiIds", required = false, paramType = "query", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864,353bd366-47d4-4703-aecf-9cb40cdcc345"),
                                    @Parameter(value = "Starting index from the list of APIs to be retrieved",
                                            name = "from", required = false, paramType = "query", dataType = "integer"),
                                    @Parameter(value = "Number of APIs to be retrieved",
                                            name = "size", required = false, paramType = "query", dataType = "integer")
                            },
                            responses = {
                                    @ApiResponse(code = 200,
                                            message = "Returns the list of all APIs",
                                            response = APIResponsesModel.class,
                                            addExamples = true),
                                    @ApiResponse(code = 401)
                            }
                    )
            }
    ),
            @Path(value = "/apis/{apiId}",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "GET",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "getAPI",
                                    value = "Retrieve an API based on the API id.",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to be retrieved",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                                            @Parameter(value = "Output format of the API. If the value is 'swagger', you get a API definition in swagger format. If the value is 'raml', you get a raml document. If the value is 'openapi', you get a open API document. If the value is 'odata', you get a zip file holding the OData metadata and service document.",
                                                    name = "format", required = false, paramType = "query", dataType = "string", example = "raml"),
                                            @Parameter(value = "User selected endpoint for API definition in swagger/raml format.",
                                                    name = "url", required = false, paramType = "query", dataType = "string", example = "http://hostname:5555/gateway/servicename/1.0"),
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "If the format is swagger, returns the swagger content in json and raml returns the raml content in yaml. If the format is openapi, returns the open api content in json. If the format is odata, you get a zip file holding the OData metadata and service document.",
                                                    response = APIResponseGetAPI.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/applications",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "GET",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "getApplications",
                                    value = "Retrieves the list of registered applications of an API",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to find the associated applications",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the list of associated applications",
                                                    response = Application.class,
                                                    responseContainer = "List",
                                                    addExamples = true),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/source",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "GET",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "getSource",
                                    value = "Download the API definition that was used to create the API. This is applicable only for SOAP APIs.",
                                    produces = "multipart/mixed",
                                    params = {
                                            @Parameter(value = "API Id for the API to download the source content",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the source files along with the root file name",
                                                    response = Multipart.class,
                                                    responseContainer = "List",
                                                    addExamples = true),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 400, message = "This status code returns when the specified API is not a SOAP API"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/globalPolicies",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "GET",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "getAssociatedGlobalPolicies",
                                    value = "Retrieves the list of active global policies applicable to this API",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to find the list of applicable global policies",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864")
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the list of global policy names",
                                                    response = APIResponseGetGlobalPolicies.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/versions",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "GET",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "getVersions",
                                    value = "Retrieve all the versions of the API",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to retrieve the versions",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864")
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the API versions",
                                                    response = APIResponseGetAPIs.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/scopes",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "GET",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "getScopes",
                                    value = "An API Scope is a collection of resources or operations in an API. Users can create multiple scopes for a single API. Policies can be attached to an API level or scope level. "
                                            + "This method retrieves the scopes of an API.\n"
                                            + "\nYou can create, modify or delete the scopes in the update API operation using PUT /api/{apiId}",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to retrieve the versions",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864")
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns API scopes",
                                                    response = ScopeResourceIndex.class,
                                                    responseContainer = "List",
                                                    addExamples = true),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/scopes/{scopeName}",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "GET",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "getScopeByScopeName",
                                    value = "Retrieve scopes of an API based on the scope name",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to retrieve the versions",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                                            @Parameter(value = "Name of the scope",
                                                    name = "scopeName", required = true, paramType = "path", dataType = "string", example = "getScope")
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns API scopes",
                                                    response = ScopeResourceIndex.class,
                                                    responseContainer = "List",
                                                    addExamples = true),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway or scopeName is not found in the list of scopes"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/providerspecification",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "GET",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "downloadProviderSpecification",
                                    value = "Downloads the provider specification of REST, SOAP and GraphQL based APIs. Provider specification is nothing but, the specification file (in swagger, graphql or wsdl format) "
                                            + "with out the concrete API Gateway endpoint and contains all resources/methods/operation irrespective of whether they are exposed to consumer",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to retrieve the versions",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                                            @Parameter(value = "Output format of the API specification. For REST APIs the value is 'swagger'; for SOAP APIs use the value as 'wsdl';"
                                                    + "for GraphQL APIs use the value as 'graphql'",
                                                    name = "format", required = true, paramType = "query", dataType = "string", example = "swagger", allowableValues="swagger,wsdl")
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "If the format is swagger, returns the swagger content in json. If the format is wsdl, returns the wsdl content in xml. If the format is graphql, returns the GraphQL schema content in graphql",
                                                    response = APIResponseGetAPI.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)
                                    }
                            )
                    }
            ),
            @Path(value = "/apis/{apiId}/packages",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "GET",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "getPackagesForAPI",
                                    value = "Retrieves the list of packages of an API",
                                    produces = "application/json",
                                    params = {
                                            @Parameter(value = "API Id for the API to find the associated packages",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                                    },
                                    responses = {
                                            @ApiResponse(code = 200, message = "Returns the list of associated packages",
                                            response = Package.class,
                                                    responseContainer = "List",
                                                    addExamples = true),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401)
                            }
                )}
            )
    })
    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        // Every exception is logged at info level and rethrown unchanged.
        try {
            String apiId = null;
            String tempFolder = null;
            Collection<APIResponse> responses = null;
            APIResponse response = null;
            List<String> globalPoliciesForAPI = null;
            APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
            APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
            Converter converter = getImporterContextConveter();
            IDataCursor pipelineCursor = pipeline.getCursor();
            apiId = IDataUtil.getString(pipelineCursor, "$resourceID");
            String path = IDataUtil.getString(pipelineCursor, "$path");
            String format = IDataUtil.getString(pipelineCursor, "format");
            String specAudienceType = IDataUtil.getString(pipelineCursor, "type");
            String endpointUrl = IDataUtil.getString(pipelineCursor, "url");
            String portalGatewayId = IDataUtil.getString(pipelineCursor, "portalGatewayId");
            // Requests marked Anonymous skip the team checks below.
            boolean isAnonymous = IDataUtil.getBoolean(pipelineCursor, "Anonymous");
            PolicyEnforcementsWrapper policyEnforcements = null;
            EnforcementInfo enforcementInfo = null;
            List<ScopeResourceIndex> scopeList = null;

            // The providerspecification sub-resource is delegated before any other routing.
            SubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
            if(subResourceHandler != null){

                //Need not validate team for certain requests from API Portal
                if(!isAnonymous){
                    validateTeam(apiId);
                }
                subResourceHandler.handleGetRequest(pipeline, apiId);
                pipelineCursor.destroy();
                return;
            }

            // The API id may also come from an apiId query field.
            if(apiId == null || apiId.isEmpty()){
                apiId = IDataUtil.getString(pipelineCursor, "apiId");
            }

            //Need not validate team for certain requests from API Portal
            if(!isAnonymous){
                validateTeam(apiId);
            }

            // Check whether any xsd or wsdl file is requested before that
            if(apiId != null && path != null && (path.endsWith(".xsd") || path.endsWith(".wsdl"))){
                // Serves a referenced .xsd or .wsdl file from the temp folder filled by an earlier
                // wsdl-format request. A file that is missing or outside that folder yields an
                // empty body.
                tempFolder = getTempFolderForWsdlFiles(apiId);
                String referencedFileContent = getFileFromTempLocation(tempFolder, path);
                IData input = IDataFactory.create();
                IDataCursor idc = input.getCursor();
                idc.insertAfter("responseString", referencedFileContent);
                idc.insertAfter("contentType", "application/json");
                idc.destroy();
                Service.doInvoke("pub.flow", "setResponse2", input);
                return;
            }

            String apiIds = IDataUtil.getString(pipelineCursor, "apiIds");
            // from defaults to 0 and size to -1 when absent. Both are used only for the full
            // listing.
            int from = IDataUtil.getInt(pipelineCursor, "from", 0);
            int size = IDataUtil.getInt(pipelineCursor, "size", -1);
            byte[] zipData = null;
            String rootFileName = "";
            String apiName = "";
            // The URL version drives the model conversions in getAPI and the team inclusion in
            // getResponses.
            String version = ResourceHandlerUtils.getInstance().extractVersion();
            if (apiId != null && !apiId.isEmpty()) {
                // Delegates the list of registered applications when the API exists.
                if ("applications".equals(path)) {
                	GatewayAPI api = mgr.getApi(apiId);
                    if(api != null){
                        new RegisteredApplicationsResourceHandler().handleGetRequest(pipeline, apiId);
                        return;
                    }else{
                        response = new APIResponse();
                        response.setResponseStatus(APIResponse.ResponseStatus.NOT_FOUND);
                        response.setErrorReason("Api with ID "+ apiId + "does not exists");
                    }
                }else if("packages".equals(path)) {
                    // Delegates the list of packages when the API exists.
                    GatewayAPI api = mgr.getApi(apiId);
                    if (api != null) {
                        APIPackageResourceHandler.getInstance().handleGetRequest(pipeline, apiId);
                        return;
                    } else {
                        response = new APIResponse();
                        response.setResponseStatus(APIResponse.ResponseStatus.NOT_FOUND);
                        response.setErrorReason("Api with ID " + apiId + "does not exists");
                    }
                }
                else if (format != null){
                    // An absent type, or "provider" or "consumer" in any case, is accepted. Any
                    // other type throws UnknownFormatConversionException.
                    if(specAudienceType == null || "provider".equalsIgnoreCase(specAudienceType)
                            || "consumer".equalsIgnoreCase(specAudienceType)){
                        if(!"wsdl".equalsIgnoreCase(format)){
                            // Formats other than wsdl, in any case, are delegated to
                            // APIFormatResourceHandler, which writes the response itself.
                            new APIFormatResourceHandler(format, endpointUrl, specAudienceType).handleGetRequest(pipeline, apiId);
                            return;
                        }else{
                            // Builds the provider WSDL for the API's gateway endpoints. It writes
                            // the referenced files into the API's temp folder, which serves later
                            // .xsd and .wsdl requests, and sends the WSDL as text/xml.
                            GatewayAPI api = mgr.getApi(apiId);
                            String[] endpoints = mgr.getGatewayEndPoints(api);
                            List<String> endpointsToPublish = endpoints == null ? null : Arrays.asList(endpoints);
                            String wsdl = mgr.getProviderWsdl(api, endpointsToPublish);
                            Map<String, String> fileMap = mgr.getFilemap(api, wsdl);
                            PGLogger logger = log.getLogger();
                            tempFolder = getTempFolderForWsdlFiles(apiId);
                            CommonUtils.createReferencedFolders(tempFolder, fileMap, null, logger);
                            IData input = IDataFactory.create();
                            IDataCursor idc = input.getCursor();
                            idc.insertAfter("responseString", wsdl);
                            idc.insertAfter("contentType", "text/xml");
                            idc.destroy();
                            Service.doInvoke("pub.flow", "setResponse2", input);
                            return;
                        }
                    }else{
                        throw new UnknownFormatConversionException("");
                    }
                }
                // Source download collects the zip bytes, root file name and API name for
                // createMultiPartMixed below.
                if(path != null && "source".equals(path)){
                    GatewayAPI api = mgr.getApi(apiId);
                    if(api == null){
                        response = new APIResponse();
                        response.setResponseStatus(APIResponse.ResponseStatus.NOT_FOUND);
                        response.setErrorReason("Api with ID "+ apiId + "does not exists");
                    }else{
                        api.setPublishedPortals(publishedPortalList(apiId));
                        zipData = mgr.downloadSource(api);
                        rootFileName = api.getRootFileName();
                        apiName = api.getApiName();
                        // Root file name fallback: a single referenced file gives that file's key.
                        // Otherwise the API name is used, with "wsdl" for SOAP, "zip" for OData
                        // and "txt" for anything else. Example: a SOAP API named Orders gives
                        // "Orders.wsdl".
                        if (rootFileName == null) {
                            if (api.getReferencedFiles() != null && api.getReferencedFiles().size() == 1) {
                                rootFileName = (String) api.getReferencedFiles().keySet().toArray()[0];
                            } else {
                                rootFileName = (api.getApiName() + "." + (api.isSoapAPI() ? "wsdl" : api.isODataAPI() ? "zip" : "txt"));
                            }
                        }
                    }
                }else if(path != null && "fetchMetadata".equals(path)){
                    // Endpoint metadata for the portal named by portalGatewayId.
                    response = fetchEndpointMetadata(apiId, portalGatewayId, mgr);
                } else if(path != null && "globalPolicies".equals(path)){
                    // Global policies applicable to this API, reduced to their ids.
                    List<Policy> globalPolicyList = getPolicyManager().getGlobalPoliciesForAPI(apiId, true);
                    globalPoliciesForAPI = globalPolicyList.stream().map(Policy::getId).collect(Collectors.toList());
                } else if(path != null && path.contains("enforcements")) {
                    // Matches any path containing "enforcements". The check is case-sensitive, so
                    // "enforcementSummary" is not caught here and reaches the next branch.
                    policyEnforcements = getEnforcements(apiId, pipelineCursor);
                } else if(path != null && "enforcementSummary".equals(path)) {
                    // Summarizes the same enforcements that getEnforcements returns for the
                    // "enforcements" path.
                    PolicyInfoManager policyInfoManager = new PolicyInfoManager(apiId);
                    enforcementInfo = policyInfoManager.getEnforcementInfo(getEnforcements(apiId, pipelineCursor));
                }  else if(path != null && "versions".equals(path)){
                    // An unknown id gives an empty list, which getResponses turns into a single
                    // NOT_FOUND entry.
                    BaseGatewayAPI api = engine.getAPI(apiId);
                    LinkedList<BaseGatewayAPI> apis = api == null ? new LinkedList<>() : api.getAllVersion(false);
                    responses = getResponses(apis, "getVersions", version);
                } else if(path != null && path.startsWith("scopes")){
                    // Covers both "scopes" and "scopes/{scopeName}".
                    scopeList = getAPIScopes(apiId, mgr, path);
                }else{
                    // Any other path, or no path, returns the single API.
                    response = getAPI(apiId, mgr, engine, version);
                }
            } else if(apiIds != null){
                // Each listed id is team-checked before the batch read, so one forbidden id fails
                // the whole request.
                String[] apiArray = apiIds.split(COMMA_SPACES_REGEX);
                for(String item : apiArray){
                    validateTeam(item);
                }
                responses = mgr.getApis(apiArray);
            } else {
                responses = getAllApis(mgr, pipelineCursor, from, size, version);
            }
            // The pipeline is emptied before the result is written, so the response carries only
            // the output fields.
            Service.doInvoke("pub.flow", "clearPipeline", pipeline);
            //Modify respose to IData
            if(responses != null && !responses.isEmpty()){
                // The first non-null result wins. getResponses returns a one-element NOT_FOUND
                // list when nothing matches, so an empty listing still takes this branch.
                converter.convertToIDataArray(responses.toArray(), pipelineCursor);

            }else if (response != null){
                converter.convertToIData(response, pipelineCursor);

            } else if(zipData != null){
                // Source download writes the response bytes and header directly instead of filling
                // the pipeline.
                createMultiPartMixed(zipData, rootFileName, apiName);

            } else if(policyEnforcements != null) {
                ((APIConverter)converter).convertPolicyEnforcementsToIdata(policyEnforcements, pipelineCursor);

            } else if(enforcementInfo != null) {
                ((APIConverter)converter).convertPolicyEnforcementInfoToIdata(enforcementInfo, pipelineCursor);

            } else if(scopeList != null){
                ((APIConverter)converter).convertScopeResourceIndexToIdata(scopeList, pipelineCursor);

            } else if(globalPoliciesForAPI != null) {
                ((APIConverter)converter).convertPoliciesToIdata(globalPoliciesForAPI, pipelineCursor);
            } else {
                // Reached when no branch produced a result.
                String msg = LOG_RES.getLocalizedMessage("0001.0006",  MethodType.GET);
                LOG_RES.logger().info("0001.0006", MethodType.GET);
                throw new NotFoundException(msg);
            }
            pipelineCursor.destroy();
        } catch (Exception e) {
            logger.infoString(() -> "exception during handleGetRequest" + e.getMessage());
            throw e;
        }
    }
    /**
     * Example: with user.dir "/opt/is" and id "abc", the folder on a Unix system is
     * "/opt/is/temp/wsdls/abc/". The trailing separator lets callers append a relative file path
     * directly.
     */
    private static String getTempFolderForWsdlFiles(String apiId) {
        return System.getProperty("user.dir") + File.separator + "temp" + File.separator + "wsdls" + File.separator + apiId + File.separator;
    }


    /**
     * Precedence is $resourceID, then apiId, then apiIds. An empty string counts as absent at each
     * step.
     */
    public static String getApiIds(IData pipeline){
        String apiId = IDataUtil.getString(pipeline.getCursor(), "$resourceID");
        if(apiId == null || apiId.isEmpty()){
            apiId = IDataUtil.getString(pipeline.getCursor(), API_ID);
        }
        if(apiId == null || apiId.isEmpty()){
            apiId = IDataUtil.getString(pipeline.getCursor(), API_IDS);
        }
        return apiId;
    }

    /**
     * When operation is present it takes precedence: it is passed where the resource path would
     * go, with a null method, and resourcePath and method are ignored.
     */
    private PolicyEnforcementsWrapper getEnforcements(String apiId, IDataCursor pipelineCursor) throws Exception {
        PolicyEnforcementsWrapper policyEnforcements;
        // enforcements for API or Scopes
        String resourcePath = IDataUtil.getString(pipelineCursor, "resourcePath");
        String method = IDataUtil.getString(pipelineCursor, "method");
        String operation = IDataUtil.getString(pipelineCursor, "operation");

        if(operation != null){
            // Get Enforcements for Scope
            policyEnforcements = PolicyAPIAssociationHandler.getPolicyEnforcementsForAPI(apiId, operation, null);
        } else{
            // Get Enforcements for API
            policyEnforcements = PolicyAPIAssociationHandler.getPolicyEnforcementsForAPI(apiId, resourcePath, method);
        }
        return policyEnforcements;
    }


    /**
     * Example: "scopes" gives a null scope name, meaning all scopes. "scopes/getScope" gives
     * "getScope". Only the second segment is used. A null list from the manager becomes
     * NotFoundException.
     */
    private List<ScopeResourceIndex> getAPIScopes(String apiId, APIManager mgr, String path) throws NotFoundException {
        String scopeName = null;
        if(path.split("/").length>1) {
            scopeName = path.split("/")[1];
        }
        List<ScopeResourceIndex> scopeList = mgr.getScopesForAPI(apiId, scopeName);
        if(scopeList == null) {
            throw new NotFoundException("Scope " + (scopeName == null ? "" : scopeName) + " not found");
        }
        return scopeList;
    }

    /**
     * Returns a clone, so the response changes below do not touch the engine's API. The model and
     * extra fields depend on the URL version, and an unknown id gives a NOT_FOUND response.
     */
    private APIResponse getAPI(String apiId, IAPIManager mgr, APIGatewayEngine engine, String version) throws Exception {
        BaseGatewayAPI api = engine.getAPI(apiId);
        APIResponse response = new APIResponse();
        if(api != null){
            BaseGatewayAPI clonedApi = null;
            if(version == null){
                clonedApi = (BaseGatewayAPI) api.cloneAPI();
            } else{
                // A version below 10.3 gets the API converted to the older model. An absent
                // version gets a plain clone.
                if(compareVersion(version, 10, 3) < 0){
                    //versions before 10.3 need the old model for backward compatibility
                    logger.debugString(() -> "Converting to old model for backward compatibility");
                    clonedApi = engine.getClonedOldAPIByType(api, BaseGatewayAPI.class);
                } else {
                    clonedApi = (BaseGatewayAPI) api.cloneAPI();
                }
            }
            // Referenced files are cleared on the clone so they are not sent with the API.
            clonedApi.setReferencedFiles(null);
            //return published portal list
            clonedApi.setPublishedPortals(publishedPortalList(apiId));
            clonedApi.getApiDefinition().sortPathOperations();
            if(clonedApi.isCentraSiteProvider()){
                clonedApi.setCentraSiteURL(CentraSiteUtils.getCentraSiteURL());
            }
            response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
            APIDeployments apiDeployments = new APIDeployments(clonedApi);
            // Deployment, microgateway and App Mesh endpoints are added only for an absent version
            // or one above 10.7. A version that compares equal to 10.7 gets the deployments
            // cleaned instead.
            if (version == null || compareVersion(version, 10, 7) > 0) {
                apiDeployments.addApiDeployments();
                //API runtime status not required for old release and 10.7
                apiDeployments.addMicrogatewayEndpoints();
                //Add App Mesh Endpoints to the apiDeployments
                apiDeployments.addAppMeshEndpoints();
            } else {
                apiDeployments.clean();
            }
            response.setApi(clonedApi);
            // The versions array is filled in the order getAllVersion returns, so index i holds
            // the i-th version's number and id.
            LinkedList<BaseGatewayAPI> apis = api.getAllVersion(false);
            response.createVersionArray(apis.size());
            for(int i=0; i<apis.size(); i++){
                GatewayAPI tempAPI = apis.get(i);
                response.addVersion(tempAPI.getApiVersion(), tempAPI.getId(), i);
            }

            //Setting gatewayendpoints in response
            try {
                // An endpoint failure does not fail the request. It only sets errorReason on an
                // otherwise SUCCESS response.
                response.setGatewayEndPoints(mgr.getGatewayEndPoints(api));
                response.setGatewayEndPointList(mgr.getGatewayEndPointList(api));

            } catch(Exception e) {
                logger.errorStackTrace("Error while generating the gateway endpoints " + e.getMessage(), e);
                response.setErrorReason(e.getMessage());
            }

            // List of team ID and Name for the API
            if(version == null || compareVersion(version, 10, 4) > 0){
                // Team ids and names are added only for an absent version or one above 10.4.
                TeamUtils.addTeamToApiResponse(response);
            }
        }else{
            response.setResponseStatus(APIResponse.ResponseStatus.NOT_FOUND);
            response.setErrorReason("Api with ID "+ apiId + " not exists");
        }
        return response;
    }

    /**
     * Negative, zero or positive as the parsed version sorts before, equal to, or after
     * major.minor.
     */
    private static int compareVersion(String version, int major, int minor) {
        return APIGatewayVersionUtils.fromString(version).compareTo(new APIGatewayVersion(major, minor));
    }

    /**
     * Removes duplicate microgateway endpoints and stores them on the response. An empty list
     * leaves the field untouched, and any exception is ignored.
     */
    private void setMicrogatewayEndpoints(String apiId, APIResponse response) {
        try {
            MicroGatewayRegistrationManager microGatewayRegistrationManager = (MicroGatewayRegistrationManager)
                    BeanConfigUtil.getInstance().getBean("microGatewayRegistrationManager");
            List<String> apiEndpoints = microGatewayRegistrationManager.getMicroGWEndpointsFromServiceRegistry(apiId);
            if (!apiEndpoints.isEmpty()) {
                HashSet<String> uniqueEndpoints = new HashSet<>(apiEndpoints);
                String[] finalEndPoints = new String[uniqueEndpoints.size()];
                uniqueEndpoints.toArray(finalEndPoints);
                response.setMicrogatewayEndPoints(finalEndPoints);
            }
        } catch (Exception e) {
            // Ignore as there would be no new end points to add
        }
    }
    /**
     * An empty pipeline lists every API. Otherwise each pipeline key other than from and size
     * becomes a filter, with its value cast to String and lowercased. Example: apiName=Pet gives
     * {apiName: "pet"}. With no filters left, only paging applies.
     */
    private Collection<APIResponse> getAllApis(APIManager mgr, IDataCursor pipelineCursor, int from, int size, String version) {
        Collection<APIResponse> responses;
        // The cursor walk starts from the first pipeline entry, so every key still in the pipeline
        // is considered.
        if(!pipelineCursor.first()){
            Collection<BaseGatewayAPI> apis = mgr.getAllApis(attrList);
            responses = getResponses(apis, "getAllApis", version);
        }else{
            Map<String, Object>  regexs = new HashMap<>();
            do{
                String key = pipelineCursor.getKey();
                //Skip from and size parameters if added as part of the query
                if(!FROM.equals(key) && !SIZE.equals(key)){
                    String value = (String) pipelineCursor.getValue();
                    regexs.put(key, value.toLowerCase());
                }

            } while(pipelineCursor.next());
            Collection<BaseGatewayAPI> apis = null;
            if(regexs.isEmpty()){
                apis = mgr.getAllApis(attrList, from, size);
            } else{
                apis = mgr.getApisBasedOnRegex(attrList, regexs, from, size);
            }
            responses = getResponses(apis, "getApisBasedOnRegex", version);
        }
        return responses;
    }

    /**
     * Builds a multipart/mixed body with the zip as an attachment part and the root file name as
     * an inline part named rootFileName. It sends the body as the raw response and sets a
     * Content-Disposition header. Both parts are added to the same mimeData before the envelope
     * stream is read.
     */
    private void createMultiPartMixed(byte[] zipData, String rootFileName, String apiName) throws Exception {
        try {
            //create mimeData
            IData input = IDataFactory.create();
            IData output = Service.doInvoke("pub.mime", "createMimeData", input);
            IData mimeData = IDataUtil.getIData(output.getCursor(), "mimeData");

            // Removes the punctuation characters listed in the class and appends ".zip". Example:
            // "Pet.Store" becomes "PetStore.zip". Spaces are kept.
            String downloadableFileName = apiName.replaceAll("[!\"#$%&'()*+-./:;<=>?@\\^_{|}~`,.\\[\\]]*", "") + ".zip";
            //Add zip attachment
            IData mimeHeader = IDataFactory.create();
            IDataUtil.put(mimeHeader.getCursor(), "Content-Disposition", "attachment; filename=\"" + downloadableFileName + "\"");
            IData bodyPart = IDataFactory.create();
            IDataCursor idc = bodyPart.getCursor();
            idc.insertAfter("mimeData", mimeData);
            idc.insertAfter("content", new ByteArrayInputStream(zipData));
            idc.insertAfter("isEnvStream", "no");
            idc.insertAfter("contenttype", "application/zip");
            idc.insertAfter("mimeHeader", mimeHeader);
            Service.doInvoke("pub.mime", "addBodyPart", bodyPart);

            //Add root file name
            IData rootFileNameMimeHeader = IDataFactory.create();
            IDataUtil.put(rootFileNameMimeHeader.getCursor(), "Content-Disposition", "inline; name=\"rootFileName\"");
            // The root file name is sent as UTF-8 bytes in its own part.
            InputStream rootFileNameStream = new ByteArrayInputStream(rootFileName.getBytes("UTF-8"));

            IData rootFileNameBodyPart = IDataFactory.create();
            IDataCursor rootFileNameCursor = rootFileNameBodyPart.getCursor();
            rootFileNameCursor.insertAfter("mimeData", mimeData);
            rootFileNameCursor.insertAfter("content", rootFileNameStream);
            rootFileNameCursor.insertAfter("isEnvStream", "no");
            rootFileNameCursor.insertAfter("mimeHeader", rootFileNameMimeHeader);
            Service.doInvoke("pub.mime", "addBodyPart", rootFileNameBodyPart);

            // Finally convert the mime body to multipart/mixed stream
            IData envelopeInput = IDataFactory.create();
            IDataCursor output_cursor = envelopeInput.getCursor();
            output_cursor.insertAfter("mimeData", mimeData);
            output_cursor.insertAfter("createMultipart", "yes");
            // createMultipart "yes" asks pub.mime for a multipart envelope. The stream is read
            // fully into memory before it is sent.
            IData inputStream = Service.doInvoke("pub.mime", "getEnvelopeStream", envelopeInput);
            InputStream is = (InputStream) IDataUtil.get(inputStream.getCursor(), "envStream");
            byte[] bytes = IOUtils.toByteArray(is);
            addAttachments(bytes, "multipart/mixed");
            setAttachmentHeader(downloadableFileName);
        } catch (Exception e) {
            LOG_RES.logger().error("0150.0001", e.getMessage());
            throw e;
        }
    }

    /**
     * Sets Content-Disposition as a response header. Failures are logged and not rethrown.
     */
    public static void setAttachmentHeader(String downloadableFileName){
        try {
            IData input = IDataFactory.create();
            IDataCursor idc = input.getCursor();
            idc.insertAfter("fieldName", "Content-Disposition");
            idc.insertAfter("fieldValue", "attachment; filename=\""+ downloadableFileName +"\"");
            idc.destroy();
            Service.doInvoke("pub.flow", "setResponseHeader", input);
        } catch (Exception e) {
            LOG_RES.logger().error("0150.0001", e.getMessage());
        }
    }

    /**
     * Sends raw bytes with the given content type through pub.flow setResponse. Failures are
     * logged and not rethrown.
     */
    private void addAttachments(byte[] zipBytes, String contentType){
        try {
            IData input = IDataFactory.create();
            IDataCursor idc = input.getCursor();
            idc.insertAfter("responseBytes", zipBytes);
            idc.insertAfter("contentType", contentType);
            idc.destroy();
            Service.doInvoke("pub.flow", "setResponse", input);
        } catch (Exception e) {
            LOG_RES.logger().error("0150.0001", e.getMessage());
        }
    }

    /**
     * Wraps each API in a SUCCESS response with its current published portals, and with team data
     * for an absent version or one above 10.4, then sorts the list. A null or empty input yields a
     * one-element list holding a NOT_FOUND response. The published portals are set on the passed
     * API objects themselves.
     */
    private Collection<APIResponse> getResponses(Collection<BaseGatewayAPI> apis, String request, String version) {
        if(apis != null && !apis.isEmpty()){
            List<APIResponse> responses = new ArrayList<>(apis.size());
            for(GatewayAPI api:apis){
                APIResponse response = new APIResponse();
                response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
                //return published portal list
                api.setPublishedPortals(publishedPortalList(api.getId()));
                response.setApi(api);
                responses.add(response);
                // List of team ID and Name for the API
                if(version == null || compareVersion(version, 10, 4) > 0){
                    TeamUtils.addTeamToApiResponse(response);
                }
            }
            APIResponse.sortResponses(responses);
            return responses;
        }else{
            APIResponse response = new APIResponse();
            response.setResponseStatus(APIResponse.ResponseStatus.NOT_FOUND);
            LOG_RES.logger().error("0001.0004", request);
            response.setErrorReason("No APIs found");
            Collection<APIResponse> responses = new ArrayList<>(1);
            responses.add(response);
            return responses;
        }
    }

    /**
     * DELETE takes either one id from the path or apiId field, or a comma list in apiIds.
     * Sub-paths are refused. A list reports each id separately and returns 200, while a single id
     * returns 204.
     */
    @Paths({@Path(value = "/apis",
            operations = {
                    @ApiOperation(
                            httpMethod = "DELETE",
                            authorizations = {@Authorization(value = "Basic")},
                            nickname = "deleteAPIs",
                            value = "Delete the inactive APIs",
                            produces = "application/json",
                            params = {
                                    @Parameter(value = "API Ids for the APIs to be deleted. Multiple API ids combined by comma",
                                            name = "apiIds", required = true, paramType = "query", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864,353bd366-47d4-4703-aecf-9cb40cdcc854"),
                                    @Parameter(value = "Flag for force delete. Required when API is associated with some applications",
                                            name = "forceDelete", required = false, paramType = "query", dataType = "boolean", example = "true", defaultValue = "true")
                            },
                            responses = {
                                    @ApiResponse(code = 200, message = "Returns the apiId along with the error when unsuccessful",
                                            response = APIResponseDelete.class,
                                            responseContainer = "List",
                                            addExamples = true),
                                    @ApiResponse(code = 400, message = "This response code returns when the mandatory parameter apiIds is missing in the query parameter"),
                                    @ApiResponse(code = 401),@ApiResponse(code = 204, message = "Success")
                            }
                    )
            }
    ),
            @Path(value = "/apis/{apiId}",
                    operations = {
                            @ApiOperation(
                                    httpMethod = "DELETE",
                                    authorizations = {@Authorization(value = "Basic")},
                                    nickname = "deleteAPI",
                                    value = "Delete the inactive API",
                                    params = {
                                            @Parameter(value = "API Id for the API to be deleted",
                                                    name = "apiId", required = true, paramType = "path", dataType = "string", example = "353bd366-47d4-4703-aecf-9cb40cdcc864"),
                                            @Parameter(value = "Flag for force delete. Required when API is associated with some applications",
                                                    name = "forceDelete", required = false, paramType = "query", dataType = "boolean", example = "true", defaultValue = "true")
                                    },
                                    responses = {
                                            @ApiResponse(code = 200,
                                                    message = "Returns the apiId along with the error when unsuccessful",
                                                    response = APIResponseDelete.class,
                                                    addExamples = true),
                                            @ApiResponse(code = 400, message = "This response code returns when the deleted API is published to API portal or in active state"),
                                            @ApiResponse(code = 404, message = "This status code indicates that the apiId specified is not found in the API Gateway"),
                                            @ApiResponse(code = 401, message = "Access Denied"), @ApiResponse(code = 204, message = "Success")
                                    }
                            )
                    }
            )
    })
    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String path = IDataUtil.getString(pipelineCursor, "$path");
        // Any sub-path under an API is refused for DELETE.
        if(path != null){
            throw new MethodNotAllowedException("DELETE method not allowed");
        }
        String apiId = IDataUtil.getString(pipelineCursor, "$resourceID");
        if(apiId == null || apiId.isEmpty()){
            apiId = IDataUtil.getString(pipelineCursor, API_ID);
        }
        String apiIds = IDataUtil.getString(pipelineCursor, API_IDS);
        APIResponse[] responses = null;
        APIResponse response = null;
        final APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        final Converter converter = getImporterContextConveter();
        String forceDelete_Str = IDataUtil.getString(pipelineCursor, "forceDelete");
        // Only the exact string "true" forces deletion. An absent value or "TRUE" does not.
        boolean forceDelete = forceDelete_Str != null && "true".equals(forceDelete_Str);
        // One context is shared by every id in a list. Its apiId is reset before each deletion.
        ImporterContext context = new ImporterContext();
        context.setForceDelete(forceDelete);
        if(apiId != null){
            context.setApiId(apiId);
            response = deleteOneAPI(apiId, context, engine);
        } else if(apiIds != null){
            // Each id's BadRequestException becomes a BAD_REQUEST entry for that id, and the loop
            // goes on. Other exceptions end the whole request.
            String[] split = apiIds.split(COMMA_SPACES_REGEX);
            responses = new APIResponse[split.length];
            for (int i=0; i<split.length; i++){
                String id = split[i];
                context.setApiId(id);
                APIResponse resp = null;
                try{
                    resp = deleteOneAPI(id, context, engine);
                } catch(BadRequestException e){
                    if(resp == null){
                        resp = new APIResponse();
                        resp.setApiId(id);
                        resp.setErrorReason(e.getMessage());
                        resp.setResponseStatus(APIResponse.ResponseStatus.BAD_REQUEST);
                    }

                }
                responses[i] = resp;
            }
        } else{
            Object[] objects = {"DELETE request", "apiIds (query parameter)"};
            String msg = LOG_RES.getLocalizedMessage("0001.0014", objects);
            LOG_RES.logger().info("0001.0014", objects);
            throw new BadRequestException(msg);
        }
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        if(responses != null){
            converter.convertToIDataArray(responses, pipelineCursor);
            pipelineCursor.destroy();
            // The status code depends on which branch ran, not on the statuses inside the
            // responses, so a list holding errors still returns 200.
            return 200;
        }else if (response != null){
            converter.convertToIData(response, pipelineCursor);
            pipelineCursor.destroy();
            // A single not-found id also returns 204, with the not-found response in the body.
            return 204;
        } else{
            String msg = LOG_RES.getLocalizedMessage("0001.0006", MethodType.DELETE);
            LOG_RES.logger().info("0001.0006", MethodType.DELETE);
            throw new NotFoundException(msg);
        }
    }

    /**
     * A null id passes unchecked. Otherwise the current user must be allowed to act on the asset.
     */
    private void validateTeam(String apiId) {
        if(apiId != null && !TeamUtils.canCurrentUserPerformActionOnAsset(apiId)){
            throw new AuthorizationException("User doesn't have permission to manage this API");
        }
    }

    /**
     * Checks the team, reports a missing API as NOT_FOUND, refuses APIs still published to a known
     * portal, deletes the API's documents and then deletes the API.
     */
    private APIResponse deleteOneAPI(String apiId, ImporterContext context, APIGatewayEngine engine) throws Exception {
        validateTeam(apiId);
        APIManager apiManager =  (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        BaseGatewayAPI  api = engine.getAPI(apiId);
        if(api == null){
            APIResponse response = new APIResponse();
            CommonUtils.setAPINotFoundResponse(apiId, response, log);
            return response;
        }
        checkIfApiPublishedBeforeDelete(apiId);
        //Delete api docs associated with API
        if(api.getApiDocuments() != null && !api.getApiDocuments().isEmpty()){
            // A document that is already gone is skipped, so one missing document does not stop
            // the API deletion.
            APIDocumentManager documentManager = (APIDocumentManager) BeanConfigUtil.getInstance().getBean("apiDocumentManager");
            for(String id : api.getApiDocuments()) {
                try {
                    documentManager.delete(id);
                } catch (NotFoundException notFoundException) {
                    logger.debugString(() -> notFoundException.getMessage());
                }
            }
        }
        return apiManager.deleteApi(api, context);
    }

    /**
     * Constant names match the sub-path after '/' becomes '_' and the text is lowercased.
     */
    enum APIRESTServiceOperation {
        activate, deactivate, isnode, publish, unpublish, mock_enable, mock_disable, implementation, gatewayendpoints, tracing_enable, tracing_disable
    }

    /**
     * Validates the portal and publishes with the given communities, or a fixed default community
     * when none are given. It then re-reads the API to return its updated state. Audit events are
     * recorded for success and failure, and the failure is rethrown.
     */
    private APIResponse publishApiToPortal(GatewayAPI api, String portalId, ApiPublishMetaData metaData) throws Exception {
        try {
            logger.traceString(() -> "Calling publishAPIToPortal ");
            PortalGateway portal = validatePortalGateway(api, portalId);
            logger.traceString(() -> "Portal id - " + portalId + " validated");
            ApiPublishManager mgr = (ApiPublishManager) BeanConfigUtil.getInstance().getBean("apiPublishManager");
            Map<String, List<String>> communitiesMap = new HashMap<>();
            List<String> communities = new ArrayList<>();
            if (metaData.getCommunities() != null && !metaData.getCommunities().isEmpty()) {
                communities = metaData.getCommunities();
            } else {
                // A fixed community identifier is used when the request named no communities.
                communities.add("3bdf8005-5685-3ef5-b132-de4681963fb6");
            }

            // Communities are keyed by the target portal id.
            communitiesMap.put(portalId, communities);
            List<String> endpointList = metaData.getEndpoints();
            logger.traceString(() -> " Publishing the API to portal using API Publish manager");
            String portalApiItemIdentifier = mgr.publishToAPIPortal(api, portal, communitiesMap, endpointList, metaData.getPubSOAPMethods());
            //finally retrieve the api again for updated api
            APIManager apiManager =  (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
            // Re-read after publishing so the response reflects changes made by the publish
            // manager. The portal item identifier is set on this returned object.
            api = apiManager.getApi(api.getId());
            api.setPortalApiItemIdentifier(portalApiItemIdentifier);
            APIResponse response = new APIResponse();
            response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
            response.setApi(api);
            String apiNameVersion = api.getApiName() + "[" + api.getApiVersion() + "]";
            CoreUtils.createAuditlogEvent(api.getId(), AuditlogObjectType.API_MANAGEMENT.toString(), apiNameVersion, AuditlogActionType.PUBLISH.toString(), AuditlogEventStatus.SUCCESS, apiNameVersion + " successfully published to portal");
            logger.traceString(() -> " Successfully API published to API Portal");
            return response;
        } catch (Exception ex) {
            String apiNameVersion = api.getApiName() + "[" + api.getApiVersion() + "]";
            logger.debugStackTrace(() -> "Error while publishing to API - " + apiNameVersion + ", to api portal", ex);
            CoreUtils.createAuditlogEvent(api.getId(), AuditlogObjectType.API_MANAGEMENT.toString(), ex.getMessage(), AuditlogActionType.PUBLISH.toString(), AuditlogEventStatus.FAILED,
                    apiNameVersion + " failed to publish to portal");
            throw ex;
        }
    }

    /**
     * A null or empty portal id and an unknown portal id are both bad requests.
     */
    private PortalGateway validatePortalGateway(GatewayAPI api, String portalId) throws Exception {
        LOG_RES.logger().debug("0007.0019", api.getApiName());
        PortalGatewayManager portalGatewayManager = (PortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");
        if(StringUtils.isEmpty(portalId)){
            LOG_RES.logger().error("0007.0008", new Object[]{"PUT"});
            String msg = LOG_RES.getLocalizedMessage("0007.0008", new Object[]{"PUT"});
            throw new BadRequestException(msg);
        }
        PortalGateway portal = portalGatewayManager.getPortalGateway(portalId);
        if(portal == null){
            LOG_RES.logger().error("0007.0016");
            String msg = LOG_RES.getLocalizedMessage("0007.0016");
            throw new BadRequestException(msg);
        }
        return portal;
    }

    /**
     * Validates the portal and unpublishes, honouring forceUnpublish. An audit event is recorded
     * either way. A null API returns a response with no status set.
     */
    private APIResponse unpublishApiFromPortal(GatewayAPI api, String portalId, boolean forceUnpublish) throws Exception {
        try {
            logger.traceString(() -> "Calling unPublishAPIFromPortal ");
            APIResponse response = new APIResponse();
            if(api != null){
                PortalGateway portal = validatePortalGateway(api, portalId);
                logger.traceString(() -> "Portal id - " + portalId + " validated");
                ApiPublishManager mgr = (ApiPublishManager) BeanConfigUtil.getInstance().getBean("apiPublishManager");
                mgr.unpublishFromApiPortal(api, portal, forceUnpublish);
                response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
                response.setApi(api);
                CoreUtils.createAuditlogEvent(api.getId(), AuditlogObjectType.API_MANAGEMENT.toString(), api.getApiName() + "[" + api.getApiVersion() + "]", AuditlogActionType.UNPUBLISH.toString(), AuditlogEventStatus.SUCCESS, api.getApiName() + "[" + api.getApiVersion() + "] successfully unpublished from portal");
                logger.traceString(() -> "Successfully unpublished api from API portal");
            }else{
                logger.traceString(() -> "API is null hence not un publishing from portal");
            }
            return response;
        } catch (Exception ex) {
            if (api != null) {
                String apiNameVersion = api.getApiName() + "[" + api.getApiVersion() + "]";
                logger.debugStackTrace(() -> "Error while un publishing API - " + apiNameVersion + ", from api portal", ex);
            }else {
                logger.debugStackTrace(() -> "Error while un publishing API from api portal", ex);
            }
            CoreUtils.createAuditlogEvent(api.getId(), AuditlogObjectType.API_MANAGEMENT.toString(), ex.getMessage(), AuditlogActionType.UNPUBLISH.toString(), AuditlogEventStatus.FAILED,api.getApiName() + "[" + api.getApiVersion() + "] failed to unpublish from portal");
            throw ex;
        }
    }

    /**
     * Refreshes the API's published portals and throws a BadRequestException on the first one that
     * still exists. Portal ids with no matching gateway are ignored.
     */
    private void checkIfApiPublishedBeforeDelete(String apiId) throws Exception {
        APIManager apiManager =  (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        GatewayAPI api = apiManager.getApi(apiId);
        if(api == null){
            return;
        }
        //get updated published portal list
        api.setPublishedPortals(publishedPortalList(apiId));
        if(!CollectionUtils.isEmpty(api.getPublishedPortals())){
            for(String id : api.getPublishedPortals()){
                PortalGateway portalGateway = GatewayBeanHolder.getPortalGatewayManager().getPortalGateway(id);
                if(null != portalGateway) {
                    String msg = LOG_RES.getLocalizedMessage("0007.0018", api.getApiName(), portalGateway.getGatewayName());
                    LOG_RES.logger().error("0007.0018", api.getApiName(), portalGateway.getGatewayName());
                    throw new BadRequestException(msg);
                }
            }
        }
    }

    /**
     * Current portal ids for the API from the deployment map.
     */
    private List<String> publishedPortalList(String apiId){
        PortalDeploymentManager mgr = (PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");
        return mgr.findPortalId(apiId);
    }

    /**
     * Collects endpoint metadata for an API. Active APIs give gateway endpoints when the runtime
     * service exists, and inactive APIs give their native endpoint URIs. Microgateway endpoints
     * are added in both cases. When a portal id is given, every endpoint is listed for that portal
     * as NEW, or as PUBLISHED when the portal's deployment metadata names it.
     */
    private  APIResponse fetchEndpointMetadata(String apiId, String portalGatewayId, APIManager mgr) throws Exception{
        GatewayAPI api = mgr.getApi(apiId);
        APIResponse response = null;
        if (api != null) {
            List<String> publishedPortals = publishedPortalList(apiId);
            api.setPublishedPortals(publishedPortals);
            response = new APIResponse();
            response.setResponseStatus(APIResponse.ResponseStatus.SUCCESS);
            // An active API with no runtime service only logs a warning, and no gateway endpoints
            // are set.
            if (api.getIsActive()) {
                com.zallador.pg.service.Service service = mgr.getService(apiId, ServiceType.fromString(api.getType().toUpperCase()));
                if( service == null){
                    logger.warn("0001.0081", new Object[] { apiId });
                }else {
                    response.setGatewayEndPoints(mgr.getGatewayEndPoints(api));
                }
            }else{
                // Collected in a set, so duplicate URIs appear once.
                Set<String> nativeEndpoints = new HashSet<>();
                Set<Endpoint> endpoints = api.getNativeEndpoint();
                if(endpoints != null && !endpoints.isEmpty()){
                    for(Endpoint endpoint : endpoints){
                        nativeEndpoints.add(endpoint.getUri());
                    }
                }
                response.setGatewayEndPoints(nativeEndpoints.toArray(new String[nativeEndpoints.size()]));
            }
            setMicrogatewayEndpoints(apiId, response);
            if(null != portalGatewayId)
            {
                PortalDeploymentManager portalMgr = ((PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager"));
                PortalDeploymentEntry portalDeploymentEntry = portalMgr.getDeploymentEntry(apiId, portalGatewayId);
                // The set removes duplicates before entries are built. Each entry starts as NEW.
                Set<String> endpointsInResponse = response.getGatewayEndPoints() == null ? new HashSet<>() : new HashSet<>(Arrays.asList(response.getGatewayEndPoints()));
                PortalGatewayData data = new PortalGatewayData();
                Set<GatewayEndpoints> gatewayEndpointsSet = data.getGatewayEndpointsList();
                for(String endpoints : endpointsInResponse)
                {
                    GatewayEndpoints gatewayEndpoints = new GatewayEndpoints();
                    gatewayEndpoints.setGatewayEndpoint(endpoints);
                    gatewayEndpoints.setStatus(GatewayEndpoints.EndpointStatus.NEW);
                    gatewayEndpointsSet.add(gatewayEndpoints);
                }
                String[] microgatewayEndPoints = response.getMicrogatewayEndPoints();
                Set<String> microgatewayEndpointsInResponse = microgatewayEndPoints == null? new HashSet<>() : new HashSet<>(Arrays.asList(microgatewayEndPoints));
                Set<GatewayEndpoints> microgatewayEndpointsSet = data.getMicrogatewayEndpointsList();
                for(String endpoints : microgatewayEndpointsInResponse)
                {
                    GatewayEndpoints microgatewayEndpoints = new GatewayEndpoints();
                    microgatewayEndpoints.setGatewayEndpoint(endpoints);
                    microgatewayEndpoints.setStatus(GatewayEndpoints.EndpointStatus.NEW);
                    microgatewayEndpointsSet.add(microgatewayEndpoints);
                }

                Boolean isRESTEnabled = false;
                // For a SOAP API, the flavour becomes "REST" as soon as one operation has REST
                // invocation enabled.
                if(ServiceType.SOAP.toString().equals(api.getType()))
                {
                    SOAPAPI soapApi = (SOAPAPI)api.getApiDefinition();
                    java.util.Set<SOAPOperation> operations = soapApi.getOperationsInfo();
                    for (SOAPOperation operation : operations) {
                        if (operation.getIsRESTInvokeEnabled()) {
                            isRESTEnabled = true;
                            response.setPubSOAPFlavor("REST");
                            break;
                        }
                    }
                }

                if(null != portalDeploymentEntry)
                {
                    ApiPublishMetaData metaData = portalDeploymentEntry.getMetaData();
                    Set<String> endpointsFromAdditionalEntry = new HashSet<>(metaData.getEndpoints());
                    for(String endpoint: endpointsFromAdditionalEntry) {
                        // filter marks matching entries PUBLISHED in place. Re-adding those same
                        // objects to their set leaves its contents as they were.
                        gatewayEndpointsSet.addAll(filter(gatewayEndpointsSet, isEqualTo(endpoint)));
                        microgatewayEndpointsSet.addAll(filter(microgatewayEndpointsSet, isEqualTo(endpoint)));
                    }

                    // A stored non-empty pubSOAPMethods value replaces the "REST" flavour, but
                    // only when REST invocation was found above.
                    if(isRESTEnabled && metaData.getPubSOAPMethods() != null && !metaData.getPubSOAPMethods().isEmpty())
                        response.setPubSOAPFlavor(metaData.getPubSOAPMethods());
                }
                response.setPortalGatewayDataEntries(data);
            }
        } else {
            response = new APIResponse();
            response.setResponseStatus(APIResponse.ResponseStatus.NOT_FOUND);
            response.setErrorReason("Api with ID " + apiId + " not exists");
        }

        return response;
    }

    /**
     * Exact, case-sensitive match against one endpoint string.
     */
    private static Predicate<String> isEqualTo(String gatewayEndpoint) {
        return  (p) -> p.equals(gatewayEndpoint);
    }

    private PolicyManager getPolicyManager() {
        return (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
    }

    /**
     * Sets status PUBLISHED on each entry whose endpoint passes the predicate and returns those
     * same objects.
     */
    private static List<GatewayEndpoints> filter(Set<GatewayEndpoints> intialSet, Predicate<String> p){
        List<GatewayEndpoints> result = new ArrayList<>();
        for(GatewayEndpoints endpoints : intialSet){
            if(p.test(endpoints.getGatewayEndpoint())){
                endpoints.setStatus(GatewayEndpoints.EndpointStatus.PUBLISHED);
                result.add(endpoints);
            }
        }
        return result;
    }

    /**
     * Returns the provider-specification handler only when both an id and a path are present and
     * the path contains "providerspecification". Otherwise returns null.
     */
    private SubResourceHandler getSubResourceHandler(IData pipeline) throws NotFoundException {
        IDataCursor pipelineCursor = pipeline.getCursor();
        String resourceID = IDataUtil.getString(pipelineCursor, "$resourceID");
        String path = IDataUtil.getString(pipelineCursor, "$path");
        if (resourceID != null && path != null) {
            if (path.contains("providerspecification")) {
                return ProviderSpecificationResoureHandler.getInstance();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Joins the folder and the requested path, resolves both to canonical lowercase paths, and
     * reads the file only if it exists, is a regular file and lies under the folder. Any other
     * case returns an empty string.
     */
    private String getFileFromTempLocation(String tempFolder, String path) throws IOException {
        String fileInTemp = tempFolder + path;
        String tempFolderPath = new File(tempFolder).getCanonicalPath().toLowerCase();
        File tempFile = new File(fileInTemp);
        String tempFilePath = tempFile.getCanonicalPath().toLowerCase();
        // the file must lie inside the temp folder, not in a sibling folder sharing its name prefix
        if(tempFile.exists() && tempFile.isFile() && tempFilePath.startsWith(tempFolderPath + File.separator)) {
            return FileUtil.getFileContent(fileInTemp, logger);
        } else{
            return "";
        }
    }
}
