/*
 * Serves the REST create, read, update and delete operations for gateway OAuth scope resources,
 * passing the common work to DefaultResourceHandler and adding an access check before each change.
 * The constructor gives the base class the resource type, the scope manager bean, a converter
 * class and three callbacks that send a cluster notification with the scope's entity id. Create,
 * update and delete each gather a list of API scope entries, from the request or from the stored
 * scope, and pass it to validateAPIAccess. That method resolves each entry to an API id and asks
 * TeamUtils whether the current user may act on it. The base handler runs only after every entry
 * passes, so a refused request leaves storage untouched; reads go straight to the base class.
 */
package com.zallador.apigateway.is.rest.resource.handler.scope;

import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.GatewayScopeManager;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.DefaultConverter;
import com.zallador.apigateway.is.rest.resource.handler.DefaultResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The generic arguments bind the base handler to GatewayScope entities and to the converter
 * context used to turn pipeline data into them.
 */
public class GatewayScopeResourceHandler extends
        DefaultResourceHandler<GatewayScope, DefaultConverter.GatewayScopeConverterContext> implements
        IResourceHandler {

    /**
     * Supplies both the logger and the localized messages, looked up by key, that go into the
     * exceptions thrown below.
     */
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(GatewayScopeResourceHandler.class,
                    ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);


    /**
     * Pipeline key for the string array of API scope entries in create and update requests; the
     * same list is what validateAPIAccess checks.
     */
    private static final String APISCOPES = "apiScopes";


    /**
     * Takes no arguments; every dependency is looked up from the bean registry by name, so the
     * "scopeManager" bean must exist before this handler is built.
     */
    public GatewayScopeResourceHandler() {

        // Passes, in order, the resource type, the scope manager, the converter class, an empty
        // typed array, then callbacks for create, update and delete. Each callback fetches the
        // manager again rather than capturing it, sends one notification of type
        // GATEWAY_SCOPE_MANAGER and returns the entity it was given.
        super(ResourceType.GATEWAY_SCOPE,
                (GatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager"),
                DefaultConverter.GatewayScopeConverter.class,
                new GatewayScope[0],
                (scope) -> {
                    
                    ((GatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager"))
                            .sendCreateNotification(
                                    new NotifyData(NotifierType.GATEWAY_SCOPE_MANAGER, scope.getEntityId()));
                    // Returning the same scope hands it back unchanged, so the notification is a
                    // side effect only.
                    return scope;
                },
                (oldScope, newScope) -> {
                    
                    ((GatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager"))
                            .sendUpdateNotification(
                                    new NotifyData(NotifierType.GATEWAY_SCOPE_MANAGER, newScope.getEntityId()));
                    // The notification carries the id of the new scope, and the new scope is what
                    // this callback returns; the old scope is ignored.
                    return newScope;
                },
                scope -> {
                    
                    ((GatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager"))
                            .sendDeleteNotification(
                                    new NotifyData(NotifierType.GATEWAY_SCOPE_MANAGER, scope.getEntityId()));
                    return scope;
                }
        );
    }


    @Override
    @Path(
            value = "/scopes",
            operations = @ApiOperation(
                    httpMethod = "POST",
                    authorizations = @Authorization(value = "Basic"),
                    nickname = "createOAuthScope",
                    value = "The method creates an OAuth scope in API Gateway.",
                    consumes = "application/json",
                    produces = "application/json",
                    params = @Parameter(
                            value = "This parameter describes the request payload of an OAuth scope that is to be created in API Gateway.",
                            name = "body",
                            required = true,
                            paramType = "body",
                            dataType = "com.zallador.apigateway.api.model.solution.GatewayScope",
                            addExamples = true
                    ),
                    responses = {
                            @ApiResponse(
                                    code = 201,
                                    message = "This status code indicates that the OAuth scope has been successfully created in API Gateway.",
                                    response = GatewayScope.class
                            ),
                            @ApiResponse(
                                    code = 400,
                                    message = "This status code indicates that the input values given in the request body is wrong"
                            ),
                            @ApiResponse(code = 401,
                                    message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")

                    }
            )
    )
    public void handlePostRequest(IData pipeline) throws Exception {
        // Yields null when the key is absent, which the check below treats the same as an empty
        // array.
        String[] apiScopes = IDataUtil.getStringArray(pipeline.getCursor(), APISCOPES);
        // A scope with no API entries is rejected with a bad request before any access check or
        // storage work happens.
        if (apiScopes == null || apiScopes.length == 0) {
            LOG_RES.logger().debugString(() -> "apiScopes is null or empty");
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0300.0250"));
        }
        LOG_RES.logger().debugString(() -> "Going to perform create operation for scope");
        // Every requested entry is checked because the scope is new, so all of its API links are
        // being added.
        validateAPIAccess(Arrays.asList(apiScopes));
        // Reached only if validateAPIAccess returned without throwing.
        super.handlePostRequest(pipeline);
    }

    @Override
    @Path(
            value = "/scopes/{oauthScopeId}",
            operations = @ApiOperation(
                    httpMethod = "PUT",
                    authorizations = @Authorization(value = "Basic"),
                    nickname = "updateOAuthScope",
                    value = "The method updates the property details of the specified OAuth scope in API Gateway.",
                    consumes = "application/json",
                    produces = "application/json",
                    params = {
                            @Parameter(
                                    value = "This parameter describes the request payload of an OAuth scope that is to be updated in API Gateway.",
                                    name = "body",
                                    required = true,
                                    paramType = "body",
                                    dataType = "com.zallador.apigateway.api.model.solution.GatewayScope",
                                    addExamples = true
                            ),
                            @Parameter(
                                    value = "This parameter specifies the ID of an OAuth scope that is to be updated in API Gateway.",
                                    name = "oauthScopeId",
                                    required = true,
                                    paramType = "path",
                                    dataType = "string"
                            )
                    },
                    responses = {
                            @ApiResponse(
                                    code = 200,
                                    message = "This status code indicates that the specified OAuth scope been successfully updated in API Gateway.",
                                    response = GatewayScope.class
                            ),
                            @ApiResponse(
                                    code = 400,
                                    message = "This status code indicates that the specified OAuth scope could not be updated"
                            ),
                            @ApiResponse(code = 401,
                                    message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")

                    }
            )
    )
    public void handlePutRequest(IData pipeline) throws Exception {
        // The path id of the scope being updated, as placed in the pipeline under "$resourceID".
        String scopeId = IDataUtil.getString(pipeline.getCursor(), "$resourceID");
        // A missing id is reported as not found rather than as a bad request, and the message is
        // logged at error level.
        if (scopeId == null || scopeId.isEmpty()) {
            String msg = LOG_RES.getLocalizedMessage("0300.0215");
            LOG_RES.logger().errorString(() -> msg);
            throw new NotFoundException(msg);
        }
        GatewayScopeManager manager = (GatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
        // The stored scope is loaded here because its current API entries are needed to work out
        // what the update changes.
        GatewayScope gatewayScope = manager.get(scopeId);
        if (gatewayScope == null) {
            String msg = LOG_RES.getLocalizedMessage("0300.0216");
            LOG_RES.logger().info(msg);
            throw new NotFoundException(msg);
        }
        // Same rule as for create: an update may not leave the scope with no API entries.
        String[] apiScopes = IDataUtil.getStringArray(pipeline.getCursor(), APISCOPES);
        if (apiScopes == null || apiScopes.length == 0) {
            LOG_RES.logger().debugString(() -> "apiScopes is null or empty");
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0300.0250"));
        }
        // Only the entries added or removed by this update need an access check
        List<String> apiScopesNew = Arrays.asList(apiScopes);
        // The old entries come from the stored copy, not from the request, so the request cannot
        // hide which entries it removes.
        List<String> apiScopesOld = gatewayScope.getApiScopes();
        // Holds the symmetric difference of old and new entries, removed ones first, then added
        // ones. For example, old [a, b] and new [b, c] give [a, c]. Entry b is kept on both sides
        // and is not checked.
        List<String> changeList = new ArrayList<>();
        for (String apiIdOld : apiScopesOld) {
            if (!apiScopesNew.contains(apiIdOld)) {
                changeList.add(apiIdOld);
            }
        }
        // An entry that appears twice in the new list but not in the old one is added twice. That
        // only repeats its check.
        for (String apiIdNew : apiScopesNew) {
            if (!apiScopesOld.contains(apiIdNew)) {
                changeList.add(apiIdNew);
            }
        }
        // If the update keeps exactly the same entries, changeList is empty and validateAPIAccess
        // returns at once, so only changed links need the user's permission.
        validateAPIAccess(changeList);
        super.handlePutRequest(pipeline);
    }


    @Override
    @Paths({
            @Path(
                    value = "/scopes",
                    operations = @ApiOperation(
                            httpMethod = "GET",
                            authorizations = @Authorization(value = "Basic"),
                            nickname = "getOAuthScopes",
                            value = "The method retrieves a list of available OAuth scopes in API Gateway.",
                            produces = "application/json",
                            responses = {
                                    @ApiResponse(
                                            code = 200,
                                            message = "This status code indicates that a list of the available OAuth scopes are retrieved successfully.",
                                            response = GatewayScope.class
                                    ),
                                    @ApiResponse(code = 401,
                                            message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API.")

                            }
                    )
            ),
            @Path(
                    value = "/scopes/{oauthScopeId}",
                    operations = @ApiOperation(
                            httpMethod = "GET",
                            authorizations = @Authorization(value = "Basic"),
                            nickname = "getOAuthScope",
                            value = "The method retrieves the details of a specified OAuth scope in API Gateway",
                            produces = "application/json",
                            params = @Parameter(
                                    value = "This parameter specifies the ID of an OAuth scope whose details are to be retrieved in API Gateway.",
                                    name = "oauthScopeId",
                                    required = true,
                                    paramType = "path",
                                    dataType = "string"
                            ),
                            responses = {
                                    @ApiResponse(
                                            code = 200,
                                            message = "This status code indicates that the details of the specified OAuth scope are retrieved successfully.",
                                            response = GatewayScope.class
                                    ),
                                    @ApiResponse(
                                            code = 404,
                                            message = "This status code indicates that an OAuth scope with the given ID could not be found in API Gateway."
                                    ),

                                    @ApiResponse(
                                            code = 401,
                                            message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."
                                    )


                            }
                    )
            )
    })
    public void handleGetRequest(IData pipeline) throws Exception {
        // No access check is applied to reads; listing and fetching by id are left entirely to the
        // base handler.
        super.handleGetRequest(pipeline);
    }


    @Override
    @Path(
            value = "/scopes/{oauthScopeId}",
            operations = @ApiOperation(
                    httpMethod = "DELETE",
                    authorizations = @Authorization(value = "Basic"),
                    nickname = "deleteOAuthScope",
                    value = "The method deletes the specified OAuth scope in API Gateway.",
                    produces = "application/json",
                    params = @Parameter(
                            value = "This parameter specifies the ID of an OAuth scope that is to be deleted in API Gateway.",
                            name = "oauthScopeId",
                            required = true,
                            paramType = "path",
                            dataType = "string"
                    ),
                    responses = {
                            @ApiResponse(code = 401,
                                    message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                            @ApiResponse(code = 204,
                                    response = Void.class,
                                    message = "This status code indicates that the specified OAuth scope has been successfully deleted from API Gateway."
                            ),
                            @ApiResponse(
                                    code = 404,
                                    message = "This status code indicates that an OAuth scope with the given ID could not be found in API Gateway."
                            )
                    }
            )
    )
    public int handleDeleteRequest(IData pipeline) throws Exception {
        // Unlike update, delete signals a missing or unknown id by returning the status code 404
        // instead of throwing.
        String scopeId = IDataUtil.getString(pipeline.getCursor(), "$resourceID");
        if (scopeId == null || scopeId.isEmpty()) {
            LOG_RES.logger().info("Unable to perform delete request for scope as scope id is empty.");
            return 404;
        }
        GatewayScopeManager manager = (GatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
        GatewayScope gatewayScope = manager.get(scopeId);
        // The scope is loaded before delegating so that its API entries are known for the check
        // below.
        if (gatewayScope == null) {
            LOG_RES.logger().info("Unable to perform delete request for scope : " + scopeId + " as the scope id is not present in APIGateway");
            return 404;
        }
        LOG_RES.logger().debugString(() -> "Going to perform delete operation for scope : " + scopeId);
        // Every entry of the stored scope is checked because deleting the scope removes all of its
        // API links. A refusal throws, so the base delete never runs.
        validateAPIAccess(gatewayScope.getApiScopes());
        // The status code produced by the base handler is returned as is.
        return super.handleDeleteRequest(pipeline);
    }

    /**
     * Resolves each entry to an API id and throws on the first one the current user may not act
     * on. Returns normally only if every entry passes, or if there are none.
     */
    public void validateAPIAccess(List<String> apiScopes) {
        // A null or empty list is accepted with no lookups at all.
        if (CollectionUtils.eitherNullOrEmpty(apiScopes)) {
            return;
        }
        APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");

        // Loads only the id, type and scopes of each API, which are the only fields the lookup
        // below reads.
        String[] fields = new String[]{
                "id",
                "type",
                "scopes"
        };

        // Every API in the gateway is loaded on each call, whatever the size of the list being
        // checked.
        Collection<BaseGatewayAPI> baseGatewayAPIList = apiManager.getAllApis(fields);

        // Maps an OAuth2 scope name to the id of the API that declares it. If two APIs declare the
        // same scope name, the one iterated last wins.
        Map<String, String> scopeIdToApiIdMap = new HashMap<>();

        for (BaseGatewayAPI baseGatewayAPI : baseGatewayAPIList) {
            // APIs with no scopes add nothing to the map and are skipped.
            if (CollectionUtils.isEmpty(baseGatewayAPI.getScopes())) {
                continue;
            }
            for (Scope scope : baseGatewayAPI.getScopes()) {
                scopeIdToApiIdMap.put(scope.getoAuth2ScopeName(), baseGatewayAPI.getId());
            }
        }
        for (String apiScope : apiScopes) {
            // An entry that matches a known scope name is replaced by its API's id. Any other
            // entry is taken to be an API id itself. For example, if API "api-7" declares scope
            // "s1", entry "s1" checks "api-7", while entry "api-9", which is not a scope name,
            // checks "api-9".
            String apiId = scopeIdToApiIdMap.get(apiScope) == null ? apiScope : scopeIdToApiIdMap.get(apiScope);
            // The first entry that fails stops the loop with a bad request whose localized message
            // names the resolved API id. Later entries are not checked.
            if (!TeamUtils.canCurrentUserPerformActionOnAsset(apiId)) {
                String localizedMessage = LOG_RES.getLocalizedMessage("0300.0249", new Object[]{apiId});
                LOG_RES.logger().info(localizedMessage);
                throw new BadRequestException(localizedMessage);
            }
        }
    }

}
