/*
 * Serves the REST routes for gateway packages: create, update, activate, deactivate, publish,
 * unpublish, read one or all, list a package's plans, APIs or portal communities, and delete a
 * package or detach one API from it. Each handler reads the package id from the pipeline key
 * "$resourceID" and the sub-resource after it from "$path". It checks team permission with
 * validateTeam, then calls manager beans from GatewayBeanHolder and writes a Response or model
 * object back through the package Converter. Read routes end in generateResponse, which turns a
 * null result or an empty collection into the shared NOT_FOUND response. Publish, unpublish and
 * the pre-publish check use the first configured portal gateway, and deployment lookups go through
 * a lazily re-fetched PortalDeploymentManager.
 */
package com.zallador.apigateway.is.rest.resource.handler.packages;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Joiner;
import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.Response;
import com.zallador.apigateway.api.model.ResponseStatus;
import com.zallador.apigateway.api.model.Team;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.swaggerDoc.PackageAPIsResponseContainer;
import com.zallador.apigateway.api.model.swaggerDoc.PackageGetAllResponseContainer;
import com.zallador.apigateway.api.model.swaggerDoc.PackageGetResponseContainer;
import com.zallador.apigateway.api.model.swaggerDoc.PackagePlansResponseContainer;
import com.zallador.apigateway.api.model.swaggerDoc.PackageResponseContainer;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PackageManager;
import com.zallador.apigateway.core.manager.PlanManager;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.rest.resource.handler.GatewayBeanHolder;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.managers.PortalDeploymentManager;
import com.zallador.apigateway.managers.PortalGatewayManager;
import com.zallador.apigateway.model.PortalCommunities;
import com.zallador.apigateway.model.PortalDeploymentEntry;
import com.zallador.apigateway.model.PortalGatewayData;
import com.zallador.apigateway.packages.Package;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.portalgateway.model.PortalGateway;
import com.zallador.apigateway.portalinteractions.data.ApiPublishMetaData;
import com.zallador.apigateway.portalinteractions.publish.PackagePublisher;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.zallador.pg.security.AuthorizationException;
import com.webmethods.sc.LocalizedMessage;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.elasticsearch.common.Strings;
import org.springframework.util.AntPathMatcher;

/**
 * One handler implementation covers every package route, and the HTTP verb picks the method. Its
 * only state is static: the path matcher, logging resources, the deployment manager bean and the
 * NOT_FOUND response, so nothing is kept between requests.
 */
public class PackageResourceHandler implements IResourceHandler {

    /**
     * Used only with literal patterns such as "plans" or "apis", so a match here means the whole
     * path equals the pattern, and "plans/x" does not match "plans".
     */
    private static final AntPathMatcher pathMatcher = new AntPathMatcher();

    /**
     * Logging resources resolve the numeric message keys used below, such as "0006.0005", into
     * localized text and also log them under the package-management facility.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(PackageResourceHandler.class, ILoggerProvider.LoggingFacility.PACKAGE_MANAGEMENT);
    private static final ILogger logger = LOG_RES.logger();

    public static final String PACKAGES = "/packages";
    public static final String PACKAGE_ID = "packageId";
    public static final String PACKAGE_ID_PARAM = "/{" + PACKAGE_ID + "}";
    public static final String PACKAGE_PACKAGEID = PACKAGES + PACKAGE_ID_PARAM;
    public static final String PACKAGE_PACKAGEID_PLANS = PACKAGE_PACKAGEID + "/plans";
    public static final String PACKAGE_PACKAGEID_APIS = PACKAGE_PACKAGEID + "/apis";
    public static final String PACKAGE_PACKAGEID_ACTIVATE = PACKAGE_PACKAGEID + "/activate";
    public static final String PACKAGE_PACKAGEID_DEACTIVATE = PACKAGE_PACKAGEID + "/deactivate";
    public static final String PACKAGE_PACKAGEID_PUBLISH = PACKAGE_PACKAGEID + "/publish";
    public static final String PACKAGE_PACKAGEID_UNPUBLISH = PACKAGE_PACKAGEID + "/unpublish";
    public static final String PACKAGE_ID_DESC = "Id of the Package";

    /**
     * Looked up once when the class loads; getPortalDeploymentManager looks the bean up again for
     * as long as this field stays null.
     */
    private static PortalDeploymentManager portalDeploymentManager =
            (PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");

    /**
     * Creates a package from the JSON body. It first checks the name, the API list and the team
     * assignment, then stores the package and answers with a CREATED Response that carries the
     * package id.
     */
    @Override
    @Path(value = PACKAGES
            , operations = @ApiOperation(
            httpMethod = "POST"
            , authorizations = @Authorization("Basic")
            , consumes = "application/json"
            , produces = "application/json"
            , nickname = "createPackage"
            , responses = {
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 201
                    , message = "Created", response = PackageResponseContainer.class),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 401, message = "Access Denied"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 400, message = "Bad request")
    }, params = @Parameter(dataType = "com.zallador.apigateway.packages.Package", paramType = "body", addExamples = true)))
    public void handlePostRequest(IData pipeline) throws Exception {

        logger.debugString(() -> "handle create package request ");

        PackageManager packageManager = GatewayBeanHolder.getPackageManager();
        Converter packageConverter = GatewayBeanHolder.getPackageConverter();

        IDataCursor cursor = pipeline.getCursor();
        // The converter reads the request body from the pipeline cursor and validates it into a
        // Package before any check below runs.
        Package _package = (Package) packageConverter.convertAndValidate(cursor);

        //Package name must not be empty
        CommonUtils.validateInputString(_package.getName(), "Package name should not be empty or null");
        // Rejects the body if any referenced API is a GraphQL API; ids that match no API are not
        // rejected here.
        validateAPIs(_package.getApiIds());
        // Team ids are extracted for the validity check, while the next check receives the full
        // Team objects.
        List<String> teams = _package.getTeams().stream().map(Team::getId).collect(Collectors.toList());
        // Two separate team checks run in order: first that every team id exists and is valid,
        // then that the current user may assign those teams. Either failure is a 400 and stops the
        // request before the package is stored.
        if (!TeamUtils.isTeamValid(teams)) {
            final String msg = LOG_RES.getLocalizedMessage("0005.0105");
            LOG_RES.logger().info("0005.0105");
            throw new BadRequestException(msg);
        }
        if (!TeamUtils.canCurrentUserAddThisTeam(_package.getTeams())) {
            throw new BadRequestException("User cannot assign the specified team to Package");
        }
        // Storing happens only after all validation passes, so a rejected request leaves no
        // package behind.
        packageManager.create(_package);
        // The pipeline is cleared first so the request fields do not appear next to the Response
        // in the output.
        CommonUtils.clearPipeline(pipeline);
        // The id comes from _package after create has run, so it is whatever the manager left on
        // the object.
        Response response = new Response(_package.getId(), ResponseStatus.CREATED,
                "Package Created");
        packageConverter.convertToIData(response, cursor);

        logger.debugString(() -> "Successfully created a package");

    }

    /**
     * One method serves five PUT routes, and "$path" decides which. An empty path means a full
     * update of /packages/{id}, and a path starting with "apis" adds one API to the package. Any
     * other path goes to the switch below with its exact text, such as "activate" or "publish".
     */
    @Override
    @Paths({
            @Path(value = PACKAGE_PACKAGEID
                    , operations = @ApiOperation(
                    httpMethod = "PUT"
                    , nickname = "updatePackageByPackageId"
                    , authorizations = @Authorization("Basic")
                    , consumes = "application/json"
                    , produces = "application/json"

                    , params = {
                    @Parameter(name = "packageId", value = "package id to which the update requests is sent"
                            , dataType = "string", paramType = "path", required = true
                            , example = "6ecd2e05-2ca9-45cc-8672-3de8743d56f7")
                    , @Parameter(dataType = "com.zallador.apigateway.packages.Package", paramType = "body", addExamples = true)
            }

                    , responses = {
                    @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 200, message = "Ok", response = PackageResponseContainer.class),
                    @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 400, message = "Bad request"),
                    @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 404, message = "Not found"),
                    @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 401, message = "Access Denied")
            }))
            , @Path(value = PACKAGE_PACKAGEID_ACTIVATE
            , operations = @ApiOperation(
            httpMethod = "PUT"
            , nickname = "activatePackageByPackageId"
            , authorizations = @Authorization("Basic")
            , consumes = "application/json"
            , produces = "application/json"
            , params = @Parameter(name = "packageId", value = "package id which needs to be activated"
            , dataType = "string", paramType = "path", required = true
            , example = "6ecd2e05-2ca9-45cc-8672-3de8743d56f7")
            , responses = {
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 200, message = "Ok", response = PackageResponseContainer.class),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 400, message = "Bad request"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 404, message = "Not found"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 401, message = "Access Denied")
    }))
            , @Path(value = PACKAGE_PACKAGEID_DEACTIVATE
            , operations = @ApiOperation(
            httpMethod = "PUT"
            , nickname = "deactivatePackageByPackageId"
            , authorizations = @Authorization("Basic")
            , consumes = "application/json"
            , produces = "application/json"

            , params = @Parameter(name = "packageId", value = "package id which needs to be deactivated"
            , dataType = "string", paramType = "path", required = true
            , example = "6ecd2e05-2ca9-45cc-8672-3de8743d56f7")

            , responses = {
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 200, message = "Ok", response = PackageResponseContainer.class),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 400, message = "Bad request"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 404, message = "Not found"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 401, message = "Access Denied")
    }))
            , @Path(value = PACKAGE_PACKAGEID_PUBLISH
            , operations = @ApiOperation(
            httpMethod = "PUT"
            , nickname = "publishPackageByPackageId"
            , authorizations = @Authorization("Basic")
            , consumes = "application/json"
            , produces = "application/json"

            , params = @Parameter(name = "packageId", value = "package id which needs to be published to portal"
            , dataType = "string", paramType = "path", required = true
            , example = "6ecd2e05-2ca9-45cc-8672-3de8743d56f7")

            , responses = {
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 200, message = "Ok", response = PackageResponseContainer.class),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 400, message = "Bad request"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 404, message = "Not found"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 401, message = "Access Denied")
    }))
            , @Path(value = PACKAGE_PACKAGEID_UNPUBLISH
            , operations = @ApiOperation(
            httpMethod = "PUT"
            , nickname = "unPublishPackageByPackageId"
            , authorizations = @Authorization("Basic")
            , consumes = "application/json"
            , produces = "application/json"

            , params = @Parameter(name = "packageId", value = "package id which needs to be unpublished from portal"
            , dataType = "string", paramType = "path", required = true
            , example = "6ecd2e05-2ca9-45cc-8672-3de8743d56f7")

            , responses = {
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 200, message = "Ok", response = PackageResponseContainer.class),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 400, message = "Bad request"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 404, message = "Not found"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 401, message = "Access Denied")
    }))
    })
    public void handlePutRequest(IData pipeline) throws Exception {

        logger.debugString(() -> "handle put package request ");

        PackageManager packageManager = GatewayBeanHolder.getPackageManager();
        Converter packageConverter = GatewayBeanHolder.getPackageConverter();
        IDataCursor cursor = pipeline.getCursor();

        // The package id can be null here; validateTeam then skips the permission check.
        String packageId = IDataUtil.getString(cursor, "$resourceID");
        // Permission is checked before any branch, so a user without rights to this package gets
        // an AuthorizationException whatever the sub-path is.
        validateTeam(packageId);
        String path = IDataUtil.getString(cursor, "$path");
        // An empty path means a full replace; the body is validated the same way as on create
        // before the stored copy is loaded.
        if (Strings.isNullOrEmpty(path)) {
            Package _package = (Package) packageConverter.convertAndValidate(cursor);
            CommonUtils.validateInputString(_package.getName(), "Package name should not be empty or null");
            validateAPIs(_package.getApiIds());
            // The stored package is loaded only after the body has been validated, so a bad body
            // fails with 400 even for an unknown id.
            Package oldPackage = packageManager.get(packageId);

            if (oldPackage == null) {
                throw new NotFoundException("Package id - " + packageId + " not found");
            }

            //Make sure that user is not able to remove Plans that he does not control
            for (String id : oldPackage.getPlanIds()) {
                // Keeps plans the user may not touch. For example, the stored package has plans
                // {A, B} and the body lists only {A}. If the user cannot act on B, B is appended
                // to the new list, so the package keeps {A, B}; otherwise B is dropped. The loop
                // writes into the list returned by _package.getPlanIds(), so that list must be
                // mutable.
                if (!_package.getPlanIds().contains(id)) {
                    //If Plan is not in new list of plans, if it is the user's plan then okay to not put it back in and remove from Package
                    if (!TeamUtils.canCurrentUserPerformActionOnAsset(id)) {
                        //Otherwise user doesn't have permission to remove so put it back into the new Package
                        _package.getPlanIds().add(id);
                    }
                }
            }
            // The id from the URL overrides any id in the body, and the stored active flag is
            // copied over. A plain PUT therefore never changes activation; only the activate and
            // deactivate routes do.
            _package.setId(packageId);
            _package.setActive(oldPackage.getActive());
            packageManager.update(_package);

            CommonUtils.clearPipeline(pipeline);
            Response response = new Response(_package.getId(), ResponseStatus.SUCCESS,
                    "Package Updated");
            packageConverter.convertToIData(response, cursor);

            logger.traceString(() -> "Successfully updated package - " + _package.getName());
        } else if (path.startsWith("apis")) {
            // The API id is the text after the last slash: "apis/abc-123" gives "abc-123". A bare
            // "apis" has no slash, so lastIndexOf returns -1 and the whole string "apis" becomes
            // the id.
            String apiId = path.substring(path.lastIndexOf("/") + 1);
            // The existence check comes before validateAPIs, so an unknown package gives 404
            // instead of an API validation error.
            if (packageManager.get(packageId) == null) {
                throw new NotFoundException("Package Id - " + packageId + " not found");
            }
            // The single API id is checked like a full API list, so a GraphQL API cannot be
            // attached this way either.
            validateAPIs(Collections.singleton(apiId));
            // Adds the API id to the stored package's set and saves it; an id already present
            // leaves the set unchanged but still triggers an update.
            Response response = updatePackageApiAssociation(packageId, apiId, true);
            packageConverter.convertToIData(response, cursor);
        } else if (!Strings.isNullOrEmpty(packageId)) {
            // do other package operations
            Package apackage = packageManager.get(packageId);
            // Every remaining operation needs the stored package, so an unknown id gives 404
            // before the switch.
            if (apackage == null) {
                throw new NotFoundException("Package Id - " + packageId + " not found");
            }
            Response response = null;
            // Matches the exact path text. A value that reaches this switch but is none of the
            // four cases falls to default, which only logs.
            switch (path) {
                case "activate":
                    // Activating an active package is a 400. The pipeline is cleared before the
                    // throw so no input fields remain in the error output.
                    if (apackage.getActive()) {
                        CommonUtils.clearPipeline(pipeline);
                        throw new BadRequestException("Package id - " + packageId + " already activated");
                    }
                    // Deploys the package through the manager; activation state is then read from
                    // the stored package on the next request.
                    packageManager.deploy(packageId, false);
                    CommonUtils.clearPipeline(pipeline);
                    response = new Response(packageId, ResponseStatus.ACTIVATED,
                            "Package Activated");

                    packageConverter.convertToIData(response, cursor);
                    break;
                case "deactivate":
                    // Mirrors the activate case: deactivating an inactive package is a 400, and
                    // the pipeline is cleared first.
                    if (!apackage.getActive()) {
                        CommonUtils.clearPipeline(pipeline);
                        throw new BadRequestException("Package id - " + packageId + " already deactivated");
                    }
                    // Undeploys the package; after this, validateBeforeDelete no longer blocks
                    // deletion because of the active flag.
                    packageManager.undeploy(packageId);
                    CommonUtils.clearPipeline(pipeline);
                    response = new Response(packageId, ResponseStatus.DEACTIVATED,
                            "Package Deactivated");

                    packageConverter.convertToIData(response, cursor);
                    break;
                case "publish":
                    // Community ids are optional and read as a string array from the pipeline.
                    String[] communities = IDataUtil.getStringArray(cursor, "communities");
                    //falls back to the default community when none are given
                    try {
                        // Only a missing array triggers the fixed single-id fallback; an empty
                        // array is passed on as an empty list.
                        response = publishPackage(packageId, communities == null ? Collections.singletonList("3bdf8005-5685-3ef5-b132-de4681963fb6") : Arrays.asList(communities));
                        CommonUtils.clearPipeline(pipeline);
                        packageConverter.convertToIData(response, cursor);
                        // The success audit event is written only after the response has been put
                        // into the pipeline, so a failure in conversion is audited as a failure
                        // instead.
                        CoreUtils.createAuditlogEvent(packageId, AuditlogObjectType.PACKAGE_MANAGEMENT.name(), response, AuditlogActionType.PUBLISH.name(), AuditlogEventStatus.SUCCESS, "Package successfully published to portal ");
                    } catch (Exception ex) {
                        // Any failure in publishing, conversion or auditing is logged and recorded
                        // as a FAILED audit event with the exception message. It is then rethrown,
                        // so the caller still sees the original error.
                        logger.debugStackTrace(() -> "Error while publish package - " + packageId, ex);
                        CoreUtils.createAuditlogEvent(packageId, AuditlogObjectType.PACKAGE_MANAGEMENT.name(), ex.getMessage(), AuditlogActionType.PUBLISH.name(), AuditlogEventStatus.FAILED, "Package failed to publish to portal");
                        throw ex;
                    }
                    break;
                case "unpublish":
                    try {
                        // Unlike publish, unpublish takes no community list and runs no
                        // pre-publish validation; the audit handling has the same success and
                        // failure shape.
                        response = unPublishPackage(packageId);
                        CommonUtils.clearPipeline(pipeline);
                        packageConverter.convertToIData(response, cursor);
                        CoreUtils.createAuditlogEvent(packageId, AuditlogObjectType.PACKAGE_MANAGEMENT.name(), response, AuditlogActionType.UNPUBLISH.name(), AuditlogEventStatus.SUCCESS, "Package successfully unpublished from portal");
                    } catch (Exception ex) {
                        logger.debugStackTrace(() -> "Error while un publish package - " + packageId, ex);
                        CoreUtils.createAuditlogEvent(packageId, AuditlogObjectType.PACKAGE_MANAGEMENT.name(), ex.getMessage(), AuditlogActionType.UNPUBLISH.name(), AuditlogEventStatus.FAILED, "Package failed to unpublish from portal");
                        throw ex;
                    }
                    break;
                default:
                    // Unknown sub-paths are only logged; nothing is written to the pipeline and no
                    // exception is raised.
                    logger.debugString(() -> "Invalid Path Parameter");
                    break;
            }
        }
    }

    /**
     * One method serves four GET routes, and the order of checks matters. The named sub-paths
     * "plans", "apis", "communities" and "validateBeforePublish" are tested first. Then a present
     * package id reads that package, and with no id every package is listed. Each branch stores
     * its result in response, and generateResponse writes it out.
     */
    @Override
    @Paths({@Path(value = PACKAGES
            , operations = @ApiOperation(
            authorizations = @Authorization("Basic")
            , nickname = "getAllPackages"
            , value = "To get all package details from API Gateway"
            , consumes = "application/json"
            , produces = "application/json"

            , responses = {
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 200, message = "Ok", response = PackageGetAllResponseContainer.class, addExamples = true),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 401, message = "Access Denied")
    }))
            , @Path(value = PACKAGE_PACKAGEID
            , operations = @ApiOperation(
            authorizations = @Authorization("Basic")
            , nickname = "getPackageById"
            , value = "To get details for a given package id"
            , consumes = "application/json"
            , produces = "application/json"

            , responses = {
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 200, message = "Ok", response = PackageGetResponseContainer.class, addExamples = true),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 401, message = "Access Denied"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 404, message = "Not found")
    }, params = @Parameter(value = PACKAGE_ID_DESC, name = PACKAGE_ID, required = true
            , paramType = "path", dataType = "string", example = "5ca87c9f-046d-4f43-bbaa-5039b5443d2d")))
            , @Path(value = PACKAGE_PACKAGEID_PLANS
            , operations = @ApiOperation(
            authorizations = @Authorization("Basic")
            , nickname = "getPlansForPackageById"
            , value = "To get list of all plans associated to the given package id"
            , consumes = "application/json"
            , produces = "application/json"

            , responses = {
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 200, message = "Ok", response = PackagePlansResponseContainer.class, addExamples = true),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 401, message = "Access Denied"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 404, message = "Not found")
    }, params = @Parameter(value = PACKAGE_ID_DESC, name = PACKAGE_ID, required = true
            , paramType = "path", dataType = "string", example = "5ca87c9f-046d-4f43-bbaa-5039b5443d2d")))
            , @Path(value = PACKAGE_PACKAGEID_APIS
            , operations = @ApiOperation(
            authorizations = @Authorization("Basic")
            , nickname = "getAPIsForPackageById"
            , value = "To get list of all APIs associated for a given package id"
            , consumes = "application/json"
            , produces = "application/json"

            , responses = {
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 200, message = "Ok", response = PackageAPIsResponseContainer.class, addExamples = true),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 401, message = "Access Denied"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 404, message = "Not found")
    }, params = @Parameter(value = PACKAGE_ID_DESC, name = PACKAGE_ID, required = true
            , paramType = "path", dataType = "string", example = "a14283f8-43a7-43a3-b4a4-afcb6e07ae45")))
    })
    public void handleGetRequest(IData pipeline) throws Exception {

        PackageManager packageManager = GatewayBeanHolder.getPackageManager();
        PlanManager planManager = GatewayBeanHolder.getPlanManager();
        APIManager apiManager = GatewayBeanHolder.getAPIManager();
        // This bean is fetched on every GET but used only by the communities branch.
        PortalGatewayManager mgr = (PortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");
        Object response = null;

        IDataCursor cursor = pipeline.getCursor();
        String packageId = IDataUtil.getString(cursor, "$resourceID");
        // Listing all packages passes a null id, so no team check runs for that case.
        validateTeam(packageId);
        String path = IDataUtil.getString(cursor, "$path");
        // A missing path becomes "" so the matcher calls below get a non-null string and fall
        // through to the read-one or list-all branches.
        path = path == null ? "" : path;

        // The "plans" branch returns full Plan objects looked up one by one in the package's
        // plan-id order.
        if (pathMatcher.match("plans", path)) {
            Package _package = packageManager.get(packageId);
            if (_package == null) {
                CommonUtils.clearPipeline(pipeline);
                throw new NotFoundException("Package Id - " + packageId + " not found");
            }

            // A package with no plans yields an empty list, which generateResponse reports as
            // NOT_FOUND.
            List<Plan> plans = com.google.common.collect.Lists.newArrayList();
            for (String planRef : _package.getPlanIds()) {
                Plan plan = planManager.get(planRef);
                plans.add(plan);
            }
            response = plans;
        } else if (pathMatcher.match("apis", path)) {
            Package _package = packageManager.get(packageId);
            if (_package == null) {
                CommonUtils.clearPipeline(pipeline);
                throw new NotFoundException("Package Id - " + packageId + " not found");
            }
            List<BaseGatewayAPI> apis = com.google.common.collect.Lists.newArrayList();

            // The manager is queried only when the package has API ids; otherwise the empty list
            // stays, and generateResponse turns it into NOT_FOUND.
            if (_package.getApiIds() != null && !_package.getApiIds().isEmpty()) {
                apis = apiManager.getAPIPrecisely(_package.getApiIds(), "id", "apiName", "apiDescription", "icon", "isActive", "type", "systemVersion", "apiVersion", "tracingEnabled");
            }
            response = apis;
        } else if (pathMatcher.match("communities", path)) {
            // Finds the gateway for this package from its deployment entries, or else the first
            // configured gateway; "" means none exists.
            String portalGatewayId = getPortalGatewayId(packageId, mgr);
            if (!portalGatewayId.isEmpty()) {
                PortalGateway portalGateway = mgr.getPortalGateway(portalGatewayId);
                // The portal's communities are read live from the gateway, and the package's
                // shared communities are picked from them below.
                List<PortalCommunities> communityList = mgr.readCommunities(portalGateway);
                if (communityList != null && !communityList.isEmpty()) {
                    // Builds a JSON object of the form {"provider": name, "communities": data,
                    // "common": true}, or only provider with common false when the package has no
                    // shared community.
                    ObjectNode node = new ObjectMapper().createObjectNode();
                    node.put("provider", portalGateway.getGatewayName());
                    // A copy of the list as a set is passed in. The result is null when the
                    // package has no APIs or its APIs share no published community.
                    PortalGatewayData data = fetchCommunitiesForPackages(packageId, portalGatewayId, new HashSet<>(communityList));
                    if (data != null) {
                        node.putPOJO("communities", data);
                        node.put("common", true);
                    } else {
                        node.put("common", false);
                    }
                    response = node;
                } else {
                    // When the portal has no communities, the answer is a SUCCESS Response
                    // carrying message 0007.0029 instead of an error.
                    final String msg = LOG_RES.getLocalizedMessage("0007.0029");
                    LOG_RES.logger().debugString(() -> msg);
                    response = new com.zallador.apigateway.api.model.Response("", ResponseStatus.SUCCESS, msg);
                }
            } else {
                // When no gateway can be found, a NOT_FOUND Response carrying the text of message
                // key 0007.0009 is returned.
                LocalizedMessage msg = new LocalizedMessage();
                msg.setMessageKey("0007.0009");
                response = new com.zallador.apigateway.api.model.Response("", ResponseStatus.NOT_FOUND, msg.getMessage());
            }
        } else if (pathMatcher.match("validateBeforePublish", path)) {
            // Runs the pre-publish check against the first configured gateway. A failure becomes
            // an ERROR Response with the validation message instead of being thrown; nothing is
            // checked when no gateway exists or the package is unknown.
            PortalGatewayManager portalGatewayManager = GatewayBeanHolder.getPortalGatewayManager();
            Package _package = packageManager.get(packageId);
            Collection<PortalGateway> configuredPortalInstances = portalGatewayManager.getAllPortalGateways();
            if (!(configuredPortalInstances == null || configuredPortalInstances.isEmpty())) {
                PortalGateway portalGateway = configuredPortalInstances.iterator().next();
                if (_package != null) {
                    try {
                        validateBeforePublish(_package, portalGateway);
                    } catch (PGException ex) {
                        response = new com.zallador.apigateway.api.model.Response("", ResponseStatus.ERROR, ex.getMessage());
                    }
                }
            }
        } else if (packageId != null) {
            // readPackage returns null for an unknown id, which generateResponse turns into
            // NOT_FOUND.
            response = readPackage(packageId);
        } else {
            // fetch all
            List<Package> packages = packageManager.getAll();
            if (packages != null && !packages.isEmpty()) {
                // populate the IDs of the portals to which each package has been published
                for (Package _package : packages) {
                    // Each package in the list gets the ids of the portals it is published to,
                    // which costs one deployment lookup per package.
                    _package.setPublishedPortals(publishedPortalList(_package.getId()));

                }
            }
            response = packages;
        }
        // Every GET branch that does not throw ends here, so all GET responses share the
        // empty-result rule in generateResponse.
        generateResponse(response, pipeline);
    }

    /**
     * This method filters the passed communities from the deployment
     *
     * @param apiId            api Id
     * @param portalId         portal Id
     * @param communitySet     Communities under consideration
     * @return Communities metadata object
     */
    private PortalGatewayData fetchCommunitiesMetaData(String apiId, String portalId, Set<PortalCommunities> communitySet) {
        // The result starts with every community passed in. If a deployment entry exists for this
        // id and portal, each community whose id appears in the entry's community list is marked
        // PUBLISHED by filter. Those are the same objects already added, so the returned data
        // carries the marks. For example, input {c1, c2} with an entry listing c2 returns both,
        // with only c2 marked PUBLISHED.
        PortalGatewayData data = new PortalGatewayData();
        Set<PortalCommunities> portalCommunities = data.getPortalCommunities();
        portalCommunities.addAll(communitySet);
        if (portalId != null && apiId != null && !apiId.isEmpty()) {
            // The lookup is keyed by (id, portal); the caller passes a package id as the first
            // argument, so package deployment entries are what is read here.
            PortalDeploymentEntry portalDeploymentEntry = getPortalDeploymentManager().getDeploymentEntry(apiId, portalId);
            if (null != portalDeploymentEntry) {
                ApiPublishMetaData metaData = portalDeploymentEntry.getMetaData();
                // Copying the entry's ids into a set means an id listed twice triggers only one
                // filter pass.
                Set<String> communitiesFromDeploymentSet = new HashSet<>(metaData.getCommunities());
                for(String id: communitiesFromDeploymentSet) {
                    portalCommunities.addAll(filter(communitySet, isEqualTo(id)));
            }
        }
        }
        return data;
    }

    /**
     * Builds a predicate that compares a community's id with the given id using equals.
     */
    private static Predicate<PortalCommunities> isEqualTo(String id) {
        return p -> p.getId().equals(id);
    }

    /**
     * Collects the communities that match p and sets each one's status to PUBLISHED as it goes.
     * The side effect reaches the caller's objects, not copies.
     */
    private static List<PortalCommunities> filter(Set<PortalCommunities> intialSet,
                                          Predicate<PortalCommunities> p)
    {
        List<PortalCommunities> result = new ArrayList<>();
        for (PortalCommunities portalCommunities : intialSet) {
            if (p.test(portalCommunities)) {
                portalCommunities.setStatus(PortalCommunities.CommunityStatus.PUBLISHED);
                result.add(portalCommunities);
            }
        }
        return result;
    }

    /**
     * This method filters the communities for packages.
     * The method retrieves the intersection of communities from deployments
     * of APIs under package.
     *
     * @param packageId        Package Id
     * @param portalId         Portal Id
     * @param communitySet     Set of communities to filter
     * @return the metadata for communities filterd
     */
    private PortalGatewayData fetchCommunitiesForPackages(String packageId, String portalId, Set<PortalCommunities> communitySet) {
        // Keeps only the communities that every API in the package was published to. For example,
        // API a1 deployed to {c1, c2} and a2 to {c2, c3} give {c2}. An API with no deployment
        // entry contributes an empty set, which empties the intersection, so the method returns
        // null. It also returns null when the package has no APIs.
        PackageManager packageManager = GatewayBeanHolder.getPackageManager();
        Package _package = packageManager.get(packageId);
        Set<String> apiIds = _package.getApiIds();
        if (apiIds == null || apiIds.isEmpty()) {
            return null;
        }
        Iterator<String> apiIdIterator = apiIds.iterator();
        // The intersection is seeded from the first API's communities; each later API then narrows
        // it with retainAll.
        Set<String> intersectionCommunities = new HashSet<>(getCommunitiesFromDeployment(portalId, apiIdIterator.next()));
        while (apiIdIterator.hasNext()) {
            intersectionCommunities.retainAll(getCommunitiesFromDeployment(portalId, apiIdIterator.next()));
        }
        if (intersectionCommunities.isEmpty()) {
            return null;
        } else {
            // Portal communities are reduced to those whose ids survived the intersection before
            // their publish status is marked.
            Set<PortalCommunities> filteredSet = communitySet.stream().filter(community -> intersectionCommunities.contains(community.getId())).collect(Collectors.toSet());
            return fetchCommunitiesMetaData(packageId, portalId, filteredSet);
        }
    }


    /**
     * This method queries the community ids from deployment
     * @param portalId     portal Id
     * @param apiId        Api Id
     * @return a set of community ids
     */
    private Set<String> getCommunitiesFromDeployment(String portalId, String apiId) {
        // Always returns a new set, empty when an argument is missing or no deployment entry
        // exists, so callers can use retainAll on it without null checks.
        if (portalId != null && apiId != null && !apiId.isEmpty()) {
            PortalDeploymentEntry portalDeploymentEntry = getPortalDeploymentManager().getDeploymentEntry(apiId, portalId);
            if (null != portalDeploymentEntry) {
                ApiPublishMetaData metaData = portalDeploymentEntry.getMetaData();
                return new HashSet<>(metaData.getCommunities());
            }
        }
        return new HashSet<>();
    }

    /**
     * This method queries a portal gateway Id corresponding to a packageId from the deployment entries,
     * falling back to the first configured portal gateway.
     *
     * @param packageId id of the package
     * @return portal gateway ID, or an empty string if none is found
     *
     */

    private String getPortalGatewayId(String packageId, PortalGatewayManager portalGatewayManager) throws Exception {
        // Deployment entries for the package take priority, and the provider reference of the
        // first one is used. Only when there are none does the first configured gateway stand in.
        // Which one is "first" follows the iteration order of the returned collections, and
        // callers test the result for emptiness, never for null.
        List<PortalDeploymentEntry> portalDeploymentEntries = getPortalDeploymentManager().getDeploymentEntryForGatewayId(packageId);
            String portalGatewayId = "";
            if (portalDeploymentEntries != null && !portalDeploymentEntries.isEmpty()) {
                portalGatewayId = portalDeploymentEntries.get(0).getProviderRefId();
            } else {
                final Collection<PortalGateway> responses = portalGatewayManager.getAllPortalGateways();
                if (null != responses && !responses.isEmpty()) {
                    portalGatewayId = responses.iterator().next().getId();
                }
        }
        return portalGatewayId;
    }

    /**
     * A path starting with "apis" detaches one API from the package; any other request deletes the
     * whole package after validateBeforeDelete. Every call that completes returns 204, the
     * API-detach case included.
     */
    @Override
    @Path(value = PACKAGE_PACKAGEID
            , operations = @ApiOperation(
            httpMethod = "DELETE"
            , authorizations = @Authorization("Basic")
            , nickname = "deletePackageById"
            , value = "Deletes package from API gateway. Also deletes the association of plans and APIs to that package."
            , consumes = "application/json"
            , produces = "application/json"
            , responses = {
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 204, message = "No Content"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 401, message = "Access Denied"),
            @com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse(code = 404, message = "Not found")
    }, params = @Parameter(value = PACKAGE_ID_DESC, name = PACKAGE_ID, required = true
            , paramType = "path", dataType = "string", example = "5ca87c9f-046d-4f43-bbaa-5039b5443d2d")))
    public int handleDeleteRequest(IData pipeline) throws Exception {

        PackageManager packageManager = GatewayBeanHolder.getPackageManager();
        Converter packageConverter = GatewayBeanHolder.getPackageConverter();

        IDataCursor cursor = pipeline.getCursor();
        String packageId = IDataUtil.getString(cursor, "$resourceID");
        // The team check runs before both branches, so detaching an API also needs permission on
        // the package.
        validateTeam(packageId);
        String path = IDataUtil.getString(cursor, "$path");
        if (path != null && path.startsWith("apis")) {
            // Parses the API id the same way as the PUT route: "apis/abc-123" gives "abc-123".
            String apiId = path.substring(path.lastIndexOf("/") + 1);
            Response response = updatePackageApiAssociation(packageId, apiId, false);
            packageConverter.convertToIData(response, cursor);
        } else {
            // All delete preconditions are checked before the delete call, so a refused delete
            // leaves the package intact.
            validateBeforeDelete(packageId);
            packageManager.delete(packageId);
            Response response = new Response(packageId, ResponseStatus.NO_CONTENT,
                    "Package Deleted");

            packageConverter.convertToIData(response, cursor);
        }

        return 204;
    }

    /**
     * Loads the stored package, adds or removes apiId in its id set in place, and saves it. Set
     * semantics make a second add or a remove of an absent id change nothing, though update still
     * runs. The returned Response is the bare default one, with nothing set on it by this method.
     */
    private Response updatePackageApiAssociation(String packageId, String apiId, boolean isAdd) throws Exception {

        Response response = new Response();

        PackageManager packageManager = GatewayBeanHolder.getPackageManager();

        Package apackage = packageManager.get(packageId);
        Set<String> apiIds = apackage.getApiIds();

        if (isAdd) {
            apiIds.add(apiId);
        } else {
            apiIds.remove(apiId);
        }
        apackage.setApiIds(apiIds);
        packageManager.update(apackage);
        return response;
    }

    /**
     * Clears the pipeline, then writes either the result or NOT_FOUND.
     */
    private void generateResponse(Object response, IData pipeline) throws Exception {
        // Since many REST resources return collections (via X GET etc.)
        // we need to check if there's anything in the collection:
        boolean hasResponse = (response instanceof Collection && !((Collection<?>) response).isEmpty()) ||
                (response != null && !(response instanceof Collection));    // it's some response code/error

        Converter packageConverter = GatewayBeanHolder.getPackageConverter();
        // The pipeline is cleared through the platform's pub.flow:clearPipeline service so only
        // the converted response remains.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        if (hasResponse) {
            packageConverter.convertToIData(response, pipeline.getCursor());
        } else { // we need to return an empty 404 response
            packageConverter.convertToIData(NOT_FOUND, pipeline.getCursor());
        }
    }

    /**
     * Builds the JSON for a single package in which the stored plan and API id lists are replaced
     * by the plan and API objects themselves. It returns null when the package does not exist.
     */
    private Object readPackage(String packageId) throws Exception {
        PackageManager packageManager = GatewayBeanHolder.getPackageManager();
        PlanManager planManager = GatewayBeanHolder.getPlanManager();
        APIManager apiManager = GatewayBeanHolder.getAPIManager();
        Package _readPackage = packageManager.get(packageId);
        List<Plan> plans = com.google.common.collect.Lists.newArrayList();
        if (_readPackage == null) {
            return null;
        }
        // fetch list of portal Ids where this package is published.
        _readPackage.setPublishedPortals(publishedPortalList(packageId));
        if (_readPackage.getPlanIds() != null && !_readPackage.getPlanIds().isEmpty()) {
            // Plans are fetched in one call restricted to the listed fields.
            plans = planManager.getPlansPrecise(_readPackage.getPlanIds(), "id", "name", "description", "icon", "deprecated");
        }

        List<GatewayAPI> apis = com.google.common.collect.Lists.newArrayList();
        if (_readPackage.getApiIds() != null && !_readPackage.getApiIds().isEmpty()) {
            // APIs are fetched one at a time; ids with no stored API are skipped, and the rest are
            // sorted by API name and system version.
            for (String apiId : _readPackage.getApiIds()) {
                GatewayAPI gatewayAPI = apiManager.getApi(apiId);
                if (gatewayAPI != null) {
                    apis.add(gatewayAPI);
                }
            }
            apis.sort(GatewayAPI.API_NAME_AND_SYSTEM_VERSION_COMPARATOR);
        }
        // NON_EMPTY applies only to this serialization of the package, dropping null and empty
        // fields. The apis, plans and teams added afterwards are POJOs inside the node and are not
        // filtered by it.
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

        // The package is written to a string and read back as a tree so fields can be added and
        // removed before the node is returned.
        JsonNode packageNode = mapper.readTree(mapper.writeValueAsString(_readPackage));
        ObjectNode node = ((ObjectNode) packageNode).putPOJO("apis", apis);
        node.putPOJO("plans", plans);
        // ObjectNode.remove with a collection drops both id-list fields in one call.
        node.remove(java.util.Arrays.asList("apiIds", "planIds"));
        List<Team> teams = _readPackage.getTeams();
        // Teams are put back as POJOs only when the package has any.
        if (teams != null && !teams.isEmpty()) {
            node.putPOJO("teams", teams);

        }
        return node;

    }

    /**
     * Publishing uses the first configured gateway. The package must pass validateBeforePublish,
     * meaning all of its APIs are already published there, before PackagePublisher runs. With no
     * gateway configured, it logs 0007.0016 and throws a 400. When the package is not found, the
     * empty Response created at the start is returned unchanged.
     */
    private Response publishPackage(String packageId, List<String> communityIds) throws Exception {
        Response response = new Response();
        PackageManager packageManager = GatewayBeanHolder.getPackageManager();
        PortalGatewayManager portalGatewayManager =  GatewayBeanHolder.getPortalGatewayManager();
        Package _package = packageManager.get(packageId);
        Collection<PortalGateway> configuredPortalInstances = portalGatewayManager.getAllPortalGateways();
        if (configuredPortalInstances != null && !configuredPortalInstances.isEmpty()) {
            PortalGateway portalGateway = configuredPortalInstances.iterator().next();
            if (_package != null) {
                validateBeforePublish(_package, portalGateway);
                PackagePublisher packagePublisher = new PackagePublisher();
                packagePublisher.publish(_package, communityIds, portalGateway);
                response = new Response(packageId, ResponseStatus.PUBLISHED,
                        "Package Published");

            }
        } else {
            LOG_RES.logger().error("0007.0016");
            final String msg = LOG_RES.getLocalizedMessage("0007.0016");
            throw new BadRequestException(msg);
        }
        return response;
    }

    /**
     * Follows the same gateway and package handling as publishPackage, but runs no API validation
     * before PackagePublisher.unpublish.
     */
    private Response unPublishPackage(String packageId) throws Exception {
        Response response = new Response();
        Collection<PortalGateway> configuredPortalInstances = GatewayBeanHolder.getPortalGatewayManager().getAllPortalGateways();
        Package _package = GatewayBeanHolder.getPackageManager().get(packageId);

            if (!(configuredPortalInstances == null || configuredPortalInstances.isEmpty())) {
            PortalGateway portalGateway = configuredPortalInstances.iterator().next();
                   if (_package != null) {
                       PackagePublisher packagePublisher = new PackagePublisher();
                packagePublisher.unpublish(_package, portalGateway);
                response = new Response(packageId, ResponseStatus.UNPUBLISHED,
                        "Package Unpublished");
            }
        } else {
            LOG_RES.logger().error("0007.0016");
            final String msg = LOG_RES.getLocalizedMessage("0007.0016");
            throw new BadRequestException(msg);
        }
        return response;
    }

    /**
     * Validate the package before publication.
     * The validation fails if one of the API of the package is not published to provider.
     *
     * @param aPackage       package to validate
     * @param portalGateway  portal instance
     * @throws PGException if an API of the package is not published
     */


    private void validateBeforePublish(Package aPackage, PortalGateway portalGateway) throws PGException {
        // Only the id, name, active flag and type of each package API are fetched. An API counts
        // as unpublished when the deployment manager reports no publication of it to this
        // gateway's id.
        Collection<BaseGatewayAPI> apis = GatewayBeanHolder.getAPIManager().getAPIPrecisely(aPackage.getApiIds(), "id", "apiName", "isActive", "type");
        String portalgatewayId = portalGateway.getId();
        List<String> unpublishedAPIs = new ArrayList<>();
        apis.forEach(gatewayAPI -> {
                    boolean isPublished = GatewayBeanHolder.getPortalDeploymentManager().isPublished(gatewayAPI.getId(), portalgatewayId);
                    if (!isPublished) {
                        unpublishedAPIs.add(gatewayAPI.getApiName());
                    }
                }
        );
        if (!unpublishedAPIs.isEmpty()) {
            // Unpublished API names are joined with commas and nulls are skipped: ["Orders",
            // "Billing"] becomes "Orders,Billing" inside message 0006.0008, which is thrown as a
            // 400.
            String apiNames = Joiner.on(",").skipNulls().join(unpublishedAPIs);
            final String localizedMessage = LOG_RES.getLocalizedMessage("0006.0008", apiNames);
            LOG_RES.logger().debugString(() -> localizedMessage);
            throw new BadRequestException(localizedMessage);
        }
    }

    /**
     * Runs four checks in order, and the first to fail throws a PGException with its key. The
     * package must exist (0006.0005) and be inactive (0006.0004). It must not be published on any
     * configured gateway (0006.0006), and none of its plans may have subscribers (0006.0007).
     */
    private void validateBeforeDelete(String packageId) throws Exception {

        Package aPackage = GatewayBeanHolder.getPackageManager().get(packageId);
        if (aPackage == null) {
            LOG_RES.logger().error("0006.0005", packageId);
            throw new PGException(PackageResourceHandler.class, "0006.0005", packageId);
        } else if (aPackage.getActive()) {
            String packageName = aPackage.getName();
            LOG_RES.logger().error("0006.0004", packageName);
            throw new PGException(PackageResourceHandler.class, "0006.0004", packageName);
        }

        String packageName = aPackage.getName();
        //Package should not be published on providers
        Collection<PortalGateway> portalGateways = GatewayBeanHolder.getPortalGatewayManager().getAllPortalGateways();
        // Unlike publish, this check covers every configured gateway, not only the first one.
        for (PortalGateway portalGateway : portalGateways) {
            boolean isPublished = GatewayBeanHolder.getPortalDeploymentManager().isPublished(packageId, portalGateway.getId());
            if (isPublished) {
                LOG_RES.logger().error("0006.0006", packageName, portalGateway.getGatewayName());
                throw new PGException(PackageResourceHandler.class, "0006.0006",
                        packageName, portalGateway.getGatewayName());
            }
        }

        //Package should not have subscriptions for it's Plans
        for (String planId : aPackage.getPlanIds()) {
            // Subscribers are looked up per pair of package and plan, so one subscribed plan is
            // enough to block the delete.
            final List<Application> applicationList = GatewayBeanHolder.getSubscriptionManager().getSubscribers(packageId, planId);
            if (applicationList != null && !applicationList.isEmpty()) {
                LOG_RES.logger().error("0006.0007", packageName);
                throw new PGException(PackageResourceHandler.class, "0006.0007", packageName);
            }
        }


    }

    /**
     * A single shared response that generateResponse writes whenever a GET result is null or an
     * empty collection.
     */
    private static final Response NOT_FOUND =
            new Response("", ResponseStatus.NOT_FOUND, "Package(s) not found");


    /**
     * Returns the ids of the portals that the deployment manager records for this package.
     */
    private List<String> publishedPortalList(String packageId) {
        return getPortalDeploymentManager().findPortalId(packageId);

    }

    /**
     * A null id passes without a check, which covers list-all and create. AuthorizationException
     * is thrown without a throws clause, so it is an unchecked exception.
     */
    private void validateTeam(String packageId) {
        if (packageId != null && !TeamUtils.canCurrentUserPerformActionOnAsset(packageId)) {
            throw new AuthorizationException("User doesn't have permission to manage this package.");
        }
    }

    /**
     * Passes when the id set is null or empty, or when none of the ids match a stored API.
     */
    private void validateAPIs(Set<String> apiIds) {

        if (apiIds == null || apiIds.isEmpty()) {
            return;
        }

        Collection<APIResponse> apis = GatewayBeanHolder.getAPIManager().getApis(apiIds.stream().toArray(String[]::new));
        if (apis == null || apis.isEmpty()) {
            return;
        }

        // Any single GraphQL API among those found rejects the whole set with a 400 carrying
        // message 0006.0013.
        boolean graphqlAPIFound = apis.stream().anyMatch(api -> api.getApi() != null && api.getApi().isGraphQLAPI());
        if (graphqlAPIFound) {
            LOG_RES.logger().info("0005.0105");
            final String msg = LOG_RES.getLocalizedMessage("0006.0013");
            throw new BadRequestException(msg);
        }
    }

    /**
     * Once the bean is found it is kept in the static field and shared by every instance of this
     * handler.
     */
    private PortalDeploymentManager getPortalDeploymentManager() {
        if (portalDeploymentManager == null) {
            portalDeploymentManager = (PortalDeploymentManager) BeanConfigUtil.getInstance().getBean("portalDeploymentMapManager");
        }
        return portalDeploymentManager;
    }
}
