/*
 * Exposes locked-user handling at /is/lockedAccounts by delegating to the wm.server.access
 * services. GET hands the incoming pipeline straight to listLockedAccounts and ignores the IData
 * that call returns, so the response is whatever the call leaves in the pipeline. POST reads a
 * list of user names and unlocks them one service call at a time. It then clears the pipeline and
 * calls handleGetRequest, so a successful POST answers with the locked list as it stands after
 * unlocking. PUT and DELETE always throw MethodNotAllowedException.
 */
package com.zallador.apigateway.is.rest.resource.handler.umc;

import com.zallador.apigateway.api.model.swaggerDoc.LockedAccounts;
import com.zallador.apigateway.is.managers.ISCommonLoggingManagerImpl;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

public class LockedAccountsResourceHandler implements IResourceHandler {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            ISCommonLoggingManagerImpl.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

    private static final String IS_LOCKED_ACCOUNTS = "/is/lockedAccounts";

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#
     * handleGetRequest(com.wm.data.IData)
     */
    @Override
    @Path(value = IS_LOCKED_ACCOUNTS, operations = @ApiOperation(httpMethod = "GET", authorizations = {
            @Authorization("Basic") }, nickname = "getLockedAccounts", value = "Retrieves the locked accounts in API Gateway",
            consumes = "application/json", produces = "application/json", responses = {
                    @ApiResponse(code = 200, response = LockedAccounts.class),
                    @ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to retrieve the locked accounts.") }))
    public void handleGetRequest(IData pipeline) throws Exception {

        Service.doInvoke("wm.server.access", "listLockedAccounts", pipeline);

    }

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#
     * handlePostRequest(com.wm.data.IData)
     */
    @Override
    @Path(value = IS_LOCKED_ACCOUNTS, operations = @ApiOperation(httpMethod = "POST", authorizations = {
            @Authorization("Basic") }, nickname = "unLockUserAccounts", consumes = "application/json",
            produces = "application/json", responses = {
                    @ApiResponse(code = 200, response = LockedAccounts.class),
                    @ApiResponse(code = 401, message = "This status code indicates that the user did not provide any user credential or the user is not authorized to unlock accounts.") },
            params = { @Parameter(name = "unLockUserAccounts", required = true, paramType = "body", dataType = "com.zallador.apigateway.api.model.swaggerDoc.UnlockAccountsRequest") }))
    public void handlePostRequest(IData pipeline) throws Exception {

        // The body must carry a document named unLockAccounts holding a userName string list; a
        // missing document, a null list and an empty list all end in the same BadRequestException
        // before any account is touched.
        IData userNameIdata = IDataUtil.getIData(pipeline.getCursor(),
                "unLockAccounts");
        if (userNameIdata == null) {
            throw new BadRequestException("unLockAccounts is empty");
        }
        String[] userNameArray = IDataUtil.getStringArray(
                userNameIdata.getCursor(), "userName");
        if (userNameArray == null || userNameArray.length == 0) {
            throw new BadRequestException("unLockAccounts is empty");
        }
        // Each name gets its own call with a fresh IData holding only userName, so no other
        // request field reaches unlockAccount. For ["a", "b"] this makes two calls in order; if
        // the call for "b" throws, "a" stays unlocked and the rest of the method is skipped.
        for (String userName : userNameArray) {
            IData input = IDataFactory.create();
            IDataUtil.put(input.getCursor(), "userName", userName);
            Service.doInvoke("wm.server.access", "unlockAccount", input);
        }

        // clearPipeline removes the request body before the GET path runs, so the response holds
        // the fresh listing rather than the unLockAccounts input mixed in with it; calling the GET
        // path first would leave the input in the reply.
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        handleGetRequest(pipeline);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#
     * handlePutRequest(com.wm.data.IData)
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException(
                "LockedAccountsResourceHandler.handlePutRequest");

    }

    /*
     * (non-Javadoc)
     *
     * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#
     * handleDeleteRequest(com.wm.data.IData)
     */
    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        // Throws instead of returning a status, so no int result is ever produced.
        throw new MethodNotAllowedException(
                "LockedAccountsResourceHandler.handleDeleteRequest");
    }

}
