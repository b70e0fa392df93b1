/*
 * Answers GET with the latest license notification of the current month, as reported by the
 * license persistence handler bean. The notification is serialized to JSON with Jackson and turned
 * back into an IData document by the shared response utility. That document goes under
 * "notification", next to a "result" text. Both fields are written in a finally block, so "result"
 * is set on failure too, before the BadRequestException propagates.
 */
package com.zallador.apigateway.is.rest.resource.handler.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.license.Notifications;
import com.zallador.apigateway.core.persistence.handlers.LicensePersistenceHandler;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.security.MethodType;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

public class LicenseNotificationResourceHandler implements IResourceHandler {

	/**
	 * Fetched from the bean container once per handler instance, when the handler is constructed.
	 */
	private LicensePersistenceHandler licensePersistenceHandler = 
			(LicensePersistenceHandler) BeanConfigUtil.getInstance().getBean("licensePersistenceHandler");

	private static  APIGatewayServiceResponseUtils  responseUtils = APIGatewayServiceResponseUtils.getInstance();
	public static final String LICENSE_NOTIFICATIONS_URL = "/licenseNotifications";
	public static final String GET_LICENSE_NOTIFICATION = "getCurrentMonthLatestNotification";

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {

	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {

	}

	@Override
	@Path(value = LICENSE_NOTIFICATIONS_URL, operations = @ApiOperation(httpMethod = "GET", authorizations = @Authorization("Basic"), consumes = "application/json", produces = "application/json", nickname = GET_LICENSE_NOTIFICATION, responses = {
			@ApiResponse(code = 200), @ApiResponse(code = 401), @ApiResponse(code = 500) }, params = {}))
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String result = null;
		IData responseData = null;		
		try {
			// The pipeline is emptied before the lookup, so the response holds only the fields
			// written in the finally block.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			Notifications Notification = licensePersistenceHandler.getCurrentMonthLatestNotification(); 
			// A missing notification is not an error: status is still 200, there is no
			// "notification" field, and result is "No notifications available".
			if (Notification != null) {
				ObjectMapper mapper = new ObjectMapper();
				String response = mapper.writeValueAsString(Notification);
				responseData = responseUtils.jsonStringToDocument(response);
				result = "success" ;
			}else {
				result = "No notifications available" ;
			}
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(200);
		} catch (Exception exception) {
			// Clearing here drops any partial output. The finally block then still writes the
			// failure text under "result" before the wrapped exception leaves.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			result = "license notificationCriteria update operation has been failed";
			PGMediatorFaultHandler.LOG_RES.logger().error("0005.0049",
					new Object[] { MethodType.GET, exception.getMessage() }, exception.getCause());
			throw new BadRequestException(exception);
		} finally {
			if(responseData != null)
			IDataUtil.put(pipelineCursor, "notification", responseData );
			IDataUtil.put(pipelineCursor, "result",result);
		}		
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}

}
