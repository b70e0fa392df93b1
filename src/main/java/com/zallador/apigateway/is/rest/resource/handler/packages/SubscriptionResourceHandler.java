/*
 * Serves the subscription REST resource: POST creates a subscription, PUT switches an existing
 * application's subscription, GET returns usage, one subscription or a filtered list, and DELETE
 * removes one. Request bodies are wrapped in a fresh IData under a key and turned into request
 * objects by a converter taken from the "converterFactory" bean. Results go back through the same
 * converter into the caller's pipeline. That pipeline is both input and output, so most paths
 * clear it before writing a result or when they fail. Whether passwords are masked depends on
 * whether the current user may view the application.
 */
package com.zallador.apigateway.is.rest.resource.handler.packages;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.core.manager.SubscriptionManager;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.converter.SubscriptionConverter;
import com.zallador.apigateway.is.rest.resource.handler.GatewayBeanHolder;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.apigateway.is.util.ApplicationUtils;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.packages.QuotaAccumulator;
import com.zallador.apigateway.packages.SubscriptionRequest;
import com.zallador.apigateway.packages.SubscriptionSwitchRequest;
import com.zallador.apigateway.packages.Subscriptions;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.security.AuthorizationException;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds no instance fields, only static constants and the logger, so every request depends only on
 * the pipeline it receives and on the beans it looks up.
 */
public class SubscriptionResourceHandler implements IResourceHandler {
    static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ILoggerProvider.LoggingFacility.PACKAGE_MANAGEMENT);

    /**
     * Wrapper keys for the converter input: POST nests the pipeline under the first and casts the
     * result to SubscriptionRequest, PUT nests it under the second and casts to
     * SubscriptionSwitchRequest.
     */
    public static final String SUBSCRIPTION = "subscriptions";
    public static final String SUBSCRIPTION_SWITCH = "subscriptionsSwitch";
    /**
     * Added to every write context as both the parameter name and its value.
     */
    public static final String NOKEY = "nokey";
    public static final String NO_SUBSCRIPTIONS_FOUND = "No subscriptions found";
    public static final String SUBSCRIPTIONS = "/subscriptions";
    public static final String SUBSCRIPTIONS_APPLICATION_ID = "/subscriptions/{applicationId}";
    public static final String SUBSCRIPTIONS_APPLICATION_ID_USAGE = "/subscriptions/{applicationId}/usage";
    public static final String SUBSCRIPTION_USAGE = "/subscriptions/usage";
    /**
     * Static fields initialise in textual order, so LOG_RES is already set when this line runs;
     * moving this declaration above LOG_RES would make it throw a NullPointerException during
     * class loading.
     */
    private static final ILogger logger = LOG_RES.logger();

    @Override
    @Path(value = SUBSCRIPTIONS, operations = @ApiOperation(httpMethod = "POST",
            authorizations = @Authorization("Basic"), nickname = "createSubscription",
            consumes = "application/json", produces = "application/json",
            responses = {@ApiResponse(code = 201, message = "Created", response = Application.class),
                    @ApiResponse(code = 401, message = "Access Denied"),
                    @ApiResponse(code = 400, message = "Bad request")},
            params = @Parameter(dataType = "com.zallador.apigateway.packages.SubscriptionRequest",
                    paramType = "body")))
    public void handlePostRequest(final IData pipeline) throws Exception {
        // A non-empty "$resourceID" means the client POSTed to /subscriptions/{id}; creation is
        // only allowed on the collection path, so that is rejected as method not allowed.
        IDataCursor pipelineCursor = pipeline.getCursor();
        String resource = IDataUtil.getString(pipelineCursor, "$resourceID");

        if (CollectionUtils.neitherNullNorEmpty(resource)) {
            throw new MethodNotAllowedException("");
        }

        // The converter reads from a cursor, so the whole request pipeline is nested as one value
        // in a new IData rather than passed directly.
        IData iData = IDataFactory.create();
        IDataCursor cursor = iData.getCursor();

        IDataUtil.put(cursor, SUBSCRIPTION, pipeline);
        logger.debugString(() -> "Converting the request to subscription request");
        SubscriptionRequest subscriptionRequest = (SubscriptionRequest) this.getSubscriptionConverter()
                .convertAndValidate(cursor);

        // When the body gives no requester name, the invoking user's name is used. A null request
        // skips this and goes to createSubscription as it is.
        if (subscriptionRequest != null &&
                CollectionUtils.eitherNullOrEmpty(subscriptionRequest.getRequesterName())) {
            logger.debugString(() -> "Requester name not available setting the user name from the invocation - "
                    + ApplicationUtils.getUserName());
            subscriptionRequest.setRequesterName(ApplicationUtils.getUserName());
        }
        SubscriptionManager subscriptionManager = GatewayBeanHolder.getSubscriptionManager();
        logger.debugString(() -> "Creating subscription");
        Application application = subscriptionManager.createSubscription(subscriptionRequest);

        // The pipeline is cleared before writing so the response holds only the converted
        // application and none of the request fields. A null result becomes a 400.
        if (application != null) {
            CommonUtils.clearPipeline(pipeline);
            writeApplicationToIData(pipeline, application);
            logger.debugString(() -> "Subscription created successfully");
            pipelineCursor.destroy();
        } else {
            throw new BadRequestException("Not able to create subscription");
        }
    }

    @Override
    @Path(value = SUBSCRIPTIONS_APPLICATION_ID, operations = @ApiOperation(httpMethod = "PUT",
            authorizations = @Authorization("Basic"), nickname = "updateSubscription",
            consumes = "application/json", produces = "application/json",
            responses = {@ApiResponse(code = 200, message = "Ok", response = Application.class),
                    @ApiResponse(code = 401, message = "Access Denied"),
                    @ApiResponse(code = 400, message = "Bad request"),
                    @ApiResponse(code = 404, message = "Not found")},
            params = {@Parameter(dataType = "com.zallador.apigateway.packages.SubscriptionSwitchRequest",
                    paramType = "body"),
                    @Parameter(name = "applicationId", dataType = "string", paramType = "path",
                            value = "Application id to update the subscription details",
                            example = "923bd0b4-ee59-44be-b13f-85c761e5114c")})
    )
    public void handlePutRequest(final IData pipeline) throws Exception {
        // Same wrapping as POST, but under the switch key. Here "$resourceID" is the application
        // id of the subscription being switched.
        IData iData = IDataFactory.create();
        IDataCursor cursor = iData.getCursor();
        IDataUtil.put(cursor, SUBSCRIPTION_SWITCH, pipeline);
        String resource = IDataUtil.getString(pipeline.getCursor(), "$resourceID");
        SubscriptionSwitchRequest subscriptionRequest = (SubscriptionSwitchRequest)this.getSubscriptionConverter()
                .convertAndValidate(cursor);

        if (subscriptionRequest != null && CollectionUtils.eitherNullOrEmpty(subscriptionRequest.getRequesterName())) {
            subscriptionRequest.setRequesterName(ApplicationUtils.getUserName());
        }

        SubscriptionManager subscriptionManager = GatewayBeanHolder.getSubscriptionManager();
        Application application = subscriptionManager.switchSubscription(resource, subscriptionRequest);
        // The response is not the object switchSubscription returns. It is reloaded by id through
        // getApplicationWithAccessKey, which throws a 400 if the id no longer resolves to a
        // subscription.
        if (application != null) {
            writeApplicationToIData(pipeline, getApplicationWithAccessKey(application.getApplicationID()));
        } else {
            throw new BadRequestException("Not able to switch subscription");
        }
    }

    @Override
    @Paths({
            @Path(value = SUBSCRIPTIONS, operations = @ApiOperation(
                    authorizations = @Authorization("Basic"), nickname = "getAllSubscriptions",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 200, message = "Ok", response = Application.class,
                            responseContainer = "List"), @ApiResponse(code = 401, message = "Access Denied"),
                            @ApiResponse(code = 404, message = "Not found")},
                    params = {@Parameter(name = "packageId", value = "Id of a Package", dataType = "string", paramType = "query",
                            example = "a17beba9-9701-46c2-aef6-e54d2fefe44c"),
                            @Parameter(name = "planId", value = "Id of a Plan", dataType = "string", paramType = "query",
                                    example = "eb135dfc-6ad4-41a3-9c34-4c005037cb8b"),
                    }
            )),
            @Path(value = SUBSCRIPTIONS_APPLICATION_ID, operations = @ApiOperation(
                    authorizations = @Authorization("Basic"), nickname = "getSubscriptionBySubscriptionID",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 401, message = "Access Denied"),
                            @ApiResponse(code = 404, message = "Not found"),
                            @ApiResponse(code = 200, message = "Ok", response = Application.class)},
                    params = @Parameter(name = "applicationId", dataType = "string", paramType = "path",
                            value = "Application id to view the details of the application",
                            example = "923bd0b4-ee59-44be-b13f-85c761e5114c")
            )),
            @Path(value = SUBSCRIPTIONS_APPLICATION_ID_USAGE, operations = @ApiOperation(
                    authorizations = @Authorization("Basic"), nickname = "getUsageBySubscriptionID",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 401, message = "Access Denied"),
                            @ApiResponse(code = 404, message = "Not found"),
                            @ApiResponse(code = 200, message = "Ok", response = QuotaAccumulator.class)},
                    params = @Parameter(name = "applicationId", dataType = "string", paramType = "path",
                            value = "Application id to view the usage details of the application",
                            example = "923bd0b4-ee59-44be-b13f-85c761e5114c")
            )),
            @Path(value = SUBSCRIPTION_USAGE, operations = @ApiOperation(
                    authorizations = @Authorization("Basic"), nickname = "getAllSubscriptionUsage",
                    produces = "application/json",
                    responses = {@ApiResponse(code = 401, message = "Access Denied"),
                            @ApiResponse(code = 200, message = "Ok", response = QuotaAccumulator.class,
                                    responseContainer = "List")},
                    params = {@Parameter(name = "name", value = "Subscription name to search for usage",
                            dataType = "string", paramType = "query", example = "subscription1"),
                            @Parameter(name = "package", value = "Package name to search for usage",
                                    dataType = "string", paramType = "query", example = "package1"),
                            @Parameter(name = "plan", value = "Plan name to search for usage",
                                    dataType = "string", paramType = "query", example = "plan1"),
                            @Parameter(name = "from", value = "Starting index number of the usage result to fetch",
                                    dataType = "integer", paramType = "query", example = "12"),
                            @Parameter(name = "size", value = "Number of results to be fetched for the usage result",
                                    dataType = "integer", paramType = "query", example = "12"),
                            @Parameter(name = "count", value = "true to get the count for the search or all the usages available",
                                    defaultValue = "false", dataType = "string",
                                    allowableValues = "true, false", paramType = "query", example = "true")}
            ))
    })
    public void handleGetRequest(final IData pipeline) throws Exception {
        // Dispatch order matters: the "usage" check comes first, so GET /subscriptions/usage
        // (resource "usage") and any request whose "$path" is "usage" go to the usage handler and
        // never reach validateTeam. The check ignores case.
        IDataCursor cursor = pipeline.getCursor();
        String packageId = IDataUtil.getString(cursor, "packageId");
        String planId = IDataUtil.getString(cursor, "planId");
        String resource = IDataUtil.getString(cursor, "$resourceID");
        String path = IDataUtil.getString(cursor, "$path");

        if ("usage".equalsIgnoreCase(resource) ||
                "usage".equalsIgnoreCase(path)) {
            logger.debugString(() -> "Getting subscription usage");
            SubscriptionUsageResourceHandler.getInstance().handleGetRequest(pipeline, resource);
            cursor.destroy();
        } else if (CollectionUtils.neitherNullNorEmpty(resource) && CollectionUtils.eitherNullOrEmpty(path)) {
            validateTeam(resource);
            logger.debugString(() -> "Getting subscription detail");
            getSingleSubscription(pipeline, resource);
        } else {
            // Both branches reach the same method. For example, packageId "" with planId null
            // takes the else branch, which passes null for both, so an empty parameter is treated
            // like an absent one and lists everything.
            if (CollectionUtils.neitherNullNorEmpty(packageId) || CollectionUtils.neitherNullNorEmpty(planId)) {
                logger.debugString(() -> "Getting subscription detail of package and plan");
                getSubscriptionByPackageAndPlan(pipeline, packageId, planId);
            } else {
                logger.debugString(() -> "Getting all subscription details");
                getSubscriptionByPackageAndPlan(pipeline, null, null);
            }
        }
    }

    @Override
    @Path(value = SUBSCRIPTIONS_APPLICATION_ID, operations = @ApiOperation(httpMethod = "DELETE",
            authorizations = @Authorization("Basic"), nickname = "deleteSubscriptionBySubscriptionID",
            produces = "application/json",
            responses = {@ApiResponse(code = 401, message = "Access Denied"),
                    @ApiResponse(code = 204, message = "No Content"),
                    @ApiResponse(code = 404, message = "Not found"),
                    @ApiResponse(code = 400, message = "Bad request")},
            params = @Parameter(name = "applicationId", dataType = "string", paramType = "path",
                    value = "Application id to delete the application",
                    example = "923bd0b4-ee59-44be-b13f-85c761e5114c")
    ))
    public int handleDeleteRequest(final IData pipeline) throws Exception {
            // A DELETE without an id clears the pipeline and fails with 400 before any removal is
            // attempted.
            String appId = IDataUtil.getString(pipeline.getCursor(), "$resourceID");
            if (CollectionUtils.eitherNullOrEmpty(appId)) {
                CommonUtils.clearPipeline(pipeline);
                throw new BadRequestException("Provide the subscription id to delete");
            }
        // The finally block clears the pipeline whether removal succeeds or throws. 204 is
        // returned only when removeSubscription completes without throwing.
        try {
            ApplicationUtils.removeSubscription(appId);
        } finally {
            CommonUtils.clearPipeline(pipeline);
        }
        return 204;
    }

    /**
     * A null id skips the check. Otherwise the current user must be allowed to act on that asset,
     * or an AuthorizationException is thrown.
     */
    private void validateTeam(String applicationId) {
        if (applicationId != null && !TeamUtils.canCurrentUserPerformActionOnAsset(applicationId)) {
            throw new AuthorizationException("User doesn't have permission to manage this application");
        }
    }
    /**
     * Looks up the factory bean on every call and returns the SUBSCRIPTION converter, which serves
     * both request parsing and response writing.
     */
    private Converter<Object, SubscriptionConverter.SubscriptionConverterContext> getSubscriptionConverter() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.SUBSCRIPTION);
    }

    /**
     * Masking applies only to a non-null application the user cannot view. A null application is
     * written with masking off.
     */
    private void writeApplicationToIData(IData pipeline, Application application) throws Exception {
        boolean maskPassword = application != null && !canViewApplication(application);
        writeObjectToIData(pipeline, application, maskPassword);
    }

    /**
     * Uses one of two permission models. With teamwork enabled, visibility follows the teams
     * assigned to the application. Otherwise the owner must equal the current user name, ignoring
     * case, and a null owner means not viewable, so the password is masked.
     */
    private boolean canViewApplication(Application application) {
        if (application == null) {
            return false;
        }
        if (TeamUtils.isTeamWorkEnabled()) {
            return TeamUtils.canCurrentUserAddThisTeam(TeamUtils.getTeamsForAssetId(application));
        } else {
            return application.getOwner() != null && application.getOwner().equalsIgnoreCase(ApplicationUtils.getUserName());
        }
    }

    /**
     * List results always go through the two-argument overload, which masks passwords for every
     * entry whatever the caller's ownership.
     */
    private void writeApplicationArrayToIData(IData pipeline, List<Application> applications) throws Exception {
        writeObjectToIData(pipeline, applications);
    }

    private void writeObjectToIData(IData pipeline, Object object) throws Exception {
        writeObjectToIData(pipeline, object, true);
    }

    /**
     * A new context is built for each write, with the pipeline as source, so mask settings never
     * carry over between calls. The converted object is written back through a new cursor on the
     * same pipeline.
     */
    private void writeObjectToIData(IData pipeline, Object object, boolean maskPassword) throws Exception {
        SubscriptionConverter.SubscriptionConverterContext context = this.getSubscriptionConverterContext(pipeline);
        context.setMaskPassword(maskPassword);
        context.addContextParam(NOKEY, NOKEY);
        this.getSubscriptionConverter().convertToIData(object, pipeline.getCursor(), context);
    }

    private SubscriptionConverter.SubscriptionConverterContext getSubscriptionConverterContext(IData pipeline) {
        SubscriptionConverter.SubscriptionConverterContext context = new SubscriptionConverter.SubscriptionConverterContext();
        context.setSrcIData(pipeline);
        return context;
    }

    /**
     * Any failure, including the 400 from an unknown id, clears the pipeline before the exception
     * is rethrown, so no partial response remains.
     */
    private void getSingleSubscription(IData pipeline, String resource) throws Exception {
        try {
            Application applicationWithAccessKey = this.getApplicationWithAccessKey(resource);
            writeApplicationToIData(pipeline, applicationWithAccessKey);
        } catch (Exception ex) {
            CommonUtils.clearPipeline(pipeline);
            throw ex;
        }
    }

    /**
     * Asks for exactly one id on behalf of the current user. A null or empty result is reported as
     * "not a subscription" with 400, otherwise the first entry is returned.
     */
    private Application getApplicationWithAccessKey(String applicationID) {
        List<Application> applicationWithAccessKey = GatewayBeanHolder.getSubscriptionManager().
                getApplicationWithAccessKey(Collections.singletonList(applicationID),
                        ApplicationUtils.getUserName(), true);
        if (CollectionUtils.eitherNullOrEmpty(applicationWithAccessKey)) {
            throw new BadRequestException("Application Id - " + applicationID + " is not a subscription");
        }
        return applicationWithAccessKey.get(0);
    }

    /**
     * Each of the three checks below raises NotFound only when a package or plan filter was given.
     * Without a filter, empty results pass through and an empty list is written. For example,
     * packageId "p1" whose subscriptions carry no app ids fails the second check with 404.
     */
    private void getSubscriptionByPackageAndPlan(IData pipeline, String packageId, String planId) throws Exception {
        SubscriptionManager subscriptionManager = GatewayBeanHolder.getSubscriptionManager();
        List<Subscriptions> subscriptionsByPackageAndPlan = subscriptionManager.getSubscriptionsByPackageAndPlan(packageId, planId);
        boolean isPackagePlanSpecified = CollectionUtils.neitherNullNorEmpty(packageId) || CollectionUtils.neitherNullNorEmpty(planId);

        if (CollectionUtils.eitherNullOrEmpty(subscriptionsByPackageAndPlan) && isPackagePlanSpecified) {
            CommonUtils.clearPipeline(pipeline);
            throw new NotFoundException(NO_SUBSCRIPTIONS_FOUND);
        }

        // Flattens the app ids of every matching Subscriptions entry into one list, keeping
        // duplicates and order.
        List<String> applicationIds = subscriptionsByPackageAndPlan.stream()
                .map(Subscriptions::getAppIds)
                .flatMap(Collection::stream).collect(Collectors.toList());

        if (CollectionUtils.eitherNullOrEmpty(applicationIds) && isPackagePlanSpecified) {
            CommonUtils.clearPipeline(pipeline);
            throw new NotFoundException(NO_SUBSCRIPTIONS_FOUND);
        }

        List<Application> applicationWithAccessKey = subscriptionManager.getApplicationWithAccessKey(applicationIds,
                ApplicationUtils.getUserName(), true);

        if (CollectionUtils.eitherNullOrEmpty(applicationWithAccessKey) && isPackagePlanSpecified) {
            CommonUtils.clearPipeline(pipeline);
            throw new NotFoundException(NO_SUBSCRIPTIONS_FOUND);
        }
        // Clearing first removes query inputs such as packageId and planId, so the response
        // contains only the converted applications.
        CommonUtils.clearPipeline(pipeline);
        writeApplicationArrayToIData(pipeline, applicationWithAccessKey);
    }
}
