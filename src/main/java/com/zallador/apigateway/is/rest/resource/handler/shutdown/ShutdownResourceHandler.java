/*
 * Handles a POST to /shutdown by turning the request pipeline into a Shutdown model and passing
 * its settings to the wm.server.admin shutdown service. The input document carries bounce as
 * "yes"/"no", the option as a string, and timeout and quiesce only when they are set. When quiesce
 * is true, in-memory data is flushed through the QuiesceModeManager bean before the service is
 * invoked. The service's output has its bounce and quiesce strings rewritten as booleans and is
 * then returned as the JSON response. PUT and GET throw UnsupportedOperationException, and DELETE
 * returns 0 without acting.
 */
package com.zallador.apigateway.is.rest.resource.handler.shutdown;

import com.zallador.apigateway.api.model.shutdown.Shutdown;
import com.zallador.apigateway.core.administration.IQuiesceModeManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

public class ShutdownResourceHandler implements IResourceHandler {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ShutdownResourceHandler.class,ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * These key names are used twice: to build the admin service input and to find the same fields
     * again in its output inside covertData.
     */
    public static final String KEY_BOUNCE = "bounce";
    public static final String KEY_OPTION = "option";
    public static final String KEY_TIMEOUT = "timeout";
    public static final String KEY_QUIESCE = "quiesce";
    public static final String WM_SERVER_ADMIN_IFC = "wm.server.admin";

    @Override
    @Path(value = "/shutdown", operations = @ApiOperation(httpMethod = "POST", authorizations = { @Authorization("Basic") }, nickname = "shutdown", consumes = "application/json", produces = "application/json", params = {
            @Parameter(paramType = "body", required = true, dataType = "com.zallador.apigateway.api.model.shutdown.Shutdown") }, responses = { @ApiResponse(code = 200, message = "This status code indicates that API Gateway has been shutdown successfully."),
            @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
            @ApiResponse(code = 400, message = "This status code indicates that the user sends an empty or invalid JSON payload.") }))
    public void handlePostRequest(IData pipeline) throws Exception {
    	LOG_RES.logger().traceString("ShutdownResourceHandler.handlePostRequest() called");
        Converter convertor = getConvertor();
        // Conversion happens outside the try block, so a conversion failure propagates as thrown
        // instead of being wrapped in ServiceException.
        Shutdown shutdown = (Shutdown) convertor.convertToObject(pipeline);
        try {
            IData input = IDataFactory.create();
            IDataCursor inputCursor = input.getCursor();
            // The admin service gets bounce as a "yes"/"no" string, so true becomes "yes" and
            // false becomes "no". covertData turns it back into a boolean.
            IDataUtil.put(inputCursor, KEY_BOUNCE, (shutdown.isBounce() == true ? "yes" : "no"));
            IDataUtil.put(inputCursor, KEY_OPTION, shutdown.getOption().toString());
            // With no timeout, the key is left out of the input entirely rather than being sent as
            // null.
            if (shutdown.getTimeout() != null) {
                IDataUtil.put(inputCursor, KEY_TIMEOUT, shutdown.getTimeout());
            }
            if (shutdown.getQuiesce() != null) {
                IDataUtil.put(inputCursor, KEY_QUIESCE, shutdown.getQuiesce().toString());

                // The flush runs before Service.doInvoke, so in-memory data is written out before
                // the server is asked to shut down.
                if (shutdown.getQuiesce() == true) {
                    IQuiesceModeManager quiesceModeManager = (IQuiesceModeManager) BeanConfigUtil.getInstance().getBean("QuiesceModeManager");
                    quiesceModeManager.flushInMemoryData();
                }
            }
            IData output = Service.doInvoke(WM_SERVER_ADMIN_IFC, "shutdown", input);
            // The rewrite has to happen before serialization so that bounce and quiesce reach the
            // JSON as booleans rather than strings.
            covertData(output);
            APIGatewayServiceResponseUtils.getInstance().populateResponse(CommonUtils.documentToJsonString(output), "application/json");
        } catch (Exception e) {
            // Every failure after conversion, including one from the admin service, reaches the
            // caller as a ServiceException wrapping the cause.
            throw new ServiceException(e);
        }
    }

    private Converter getConvertor() {
        ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.SHUTDOWN);
    }

    /**
     * Rewrites the document in place, matching keys case-insensitively. bounce becomes true only
     * for "yes" and quiesce only for "true". For example, "no" gives false, and other keys are
     * left unchanged.
     */
    private void covertData(IData iData) {
        IDataCursor cursor = iData.getCursor();
        while (cursor.hasMoreData()) {
            cursor.next();
            String key = cursor.getKey();
            if (KEY_BOUNCE.equalsIgnoreCase(key)) {
                cursor.setValue((cursor.getValue().equals("yes") ? true : false));
            } else if (KEY_QUIESCE.equalsIgnoreCase(key)) {
                cursor.setValue((cursor.getValue().equals("true") ? true : false));
            }
        }
    }

    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }

	/**
	 * Returns 0 without reading the pipeline.
	 */
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}

}
