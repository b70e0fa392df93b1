/*
 * Creates, updates, reads and deletes license notification criteria, stored through the license
 * persistence handler bean. POST and PUT bind the request body to a NotificationCriteria with the
 * converter registered for LICENSE_NOTIFICATION_CRITERIA. GET and DELETE take the criteria id from
 * the "$resourceID" pipeline field. Each method reads its input first, then empties the pipeline
 * with pub.flow:clearPipeline, writes its own output fields and sets the HTTP status through
 * APIGatewayServiceResponseUtils. Failures are logged under a per-method message code and rethrown
 * as BadRequestException.
 */
package com.zallador.apigateway.is.rest.resource.handler.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.license.NotificationCriteria;
import com.zallador.apigateway.core.persistence.handlers.LicensePersistenceHandler;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.AbstractConverter;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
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

import java.util.Date;
import java.util.List;

public class LicenseResourceHandler implements IResourceHandler {

	private LicensePersistenceHandler licensePersistenceHandler = 
			(LicensePersistenceHandler) BeanConfigUtil.getInstance().getBean("licensePersistenceHandler");

	/**
	 * User name stamped on every criteria saved by POST or updated by PUT, replacing whatever the
	 * request body held.
	 */
	private static final String ADMIN_USER = "admin";
	public static final String LICENSE_NOTIFICATION_CRITERIA_URL = "/licenseNotificationCriteria";
	public static final String NOTIFICATION_CRITERIA_ID = "notificationCriteriaId";
	/**
	 * Expands to "/licenseNotificationCriteria/{notificationCriteriaId}", the path used by the
	 * single-item GET and by DELETE.
	 */
	public static final String LICENSE_NOTIFICATION_CRITERIA_ID_URL="/licenseNotificationCriteria/{"+NOTIFICATION_CRITERIA_ID+"}";
	public static final String PURGE_NOTIFICATION_CRITERIA = "deleteNotificationCriteria";
	public static final String GET_ALL_NOTIFICATION_CRITERIA = "getAllNotificationCriteria";
	public static final String UPDATE_NOTIFICATION_CRITERIA = "updateNotificationCriteria";
	public static final String CREATE_NOTIFICATION_CRITERIA = "saveNotificationCriteria";
	public static final String GET_NOTIFICATION_CRITERIA = "getNotificationCriteria";
	public static final String NOTIFICATION_CRITERIA_QUERY_PARAM_ID = "notificationCriteria";

	/**
	 * Looks the converter factory up in the bean container on every call rather than keeping it in
	 * a field.
	 */
	private static Converter getConveter() {
		ConverterFactory convFactory =
				(ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.LICENSE_NOTIFICATION_CRITERIA);
	}

	@Override
	@Path(value = LICENSE_NOTIFICATION_CRITERIA_URL, operations = @ApiOperation(httpMethod = "POST", authorizations = @Authorization("Basic"), consumes = "application/json", produces = "application/json", nickname = CREATE_NOTIFICATION_CRITERIA, responses = {
			@ApiResponse(code = 201), @ApiResponse(code = 401), @ApiResponse(code = 500) }, params = @Parameter(paramType = "body", dataType = "com.zallador.apigateway.api.model.license.NotificationCriteria", required = true, example="true")))
	public void handlePostRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		Converter converter = getConveter();
		String response = null;
		try {
			// A converted object of any other type fails this cast, and the catch below turns that
			// into a BadRequestException before anything is saved.
			NotificationCriteria notificationCriteria = (NotificationCriteria) converter.convertToObject(pipelineCursor);
			Date date = new Date();
			notificationCriteria.setUser(ADMIN_USER);
			// The id is the current time in milliseconds plus Date.hashCode(), which folds that
			// same time value into an int. For a time of 1000 ms the hash is 1000, giving id
			// "2000" and creation date "1000".
			notificationCriteria.setId(String.valueOf(date.getTime()+date.hashCode()));
			notificationCriteria.setCreationDate(String.valueOf(date.getTime()));
			licensePersistenceHandler.saveNotificationCriteria(notificationCriteria);
			// Clearing after the save leaves in the pipeline only the response text that the
			// finally block writes.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			response = "notificationCriteria added successfully";
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(201);
		} catch (Exception exception) {
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			response = "license notificationCriteria add operation has been failed";
			PGMediatorFaultHandler.LOG_RES.logger().error("0005.0047",
					new Object[] { MethodType.POST, exception.getMessage() }, exception.getCause());
			throw new BadRequestException(exception);
		} finally {
			// Runs after the catch too, so on failure the pipeline carries the failure text even
			// though a BadRequestException is thrown.
			IDataUtil.put(pipelineCursor, "notificationCriteriaResponse",response);
		}	
		pipelineCursor.destroy();

	}

	@Override
	@Path(value = LICENSE_NOTIFICATION_CRITERIA_URL, operations = @ApiOperation(httpMethod = "PUT", authorizations = @Authorization("Basic"), consumes = "application/json", produces = "application/json", nickname = UPDATE_NOTIFICATION_CRITERIA, responses = {
			@ApiResponse(code = 200), @ApiResponse(code = 401), @ApiResponse(code = 500) }, params = @Parameter(paramType = "body", dataType = "com.zallador.apigateway.api.model.license.NotificationCriteria", required = true, example="true")))
	public void handlePutRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		Converter converter = getConveter();
		String response = null;
		try {
			// Unlike POST, no id is generated: the id is kept as sent in the body. User and
			// creation date are overwritten with "admin" and the current time.
			NotificationCriteria notificationCriteria = (NotificationCriteria) converter.convertToObject(pipelineCursor);
			Date date = new Date();
			notificationCriteria.setUser(ADMIN_USER);
			notificationCriteria.setCreationDate(String.valueOf(date.getTime()));
			licensePersistenceHandler.updateNotificationCriteria(notificationCriteria);
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			response = "notificationCriteria updated successfully";
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(200);
		} catch (Exception exception) {
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			response = "license notificationCriteria update operation has been failed";
			PGMediatorFaultHandler.LOG_RES.logger().error("0005.0048",
					new Object[] { MethodType.PUT, exception.getMessage() }, exception.getCause());
			throw new BadRequestException(exception);
		} finally {
			// Writes through a fresh cursor from the pipeline rather than through pipelineCursor.
			IDataUtil.put(pipeline.getCursor(), "notificationCriteriaResponse",response);
		}
		pipelineCursor.destroy();				
	}

	@Override
	@Paths({
		@Path(
				value = LICENSE_NOTIFICATION_CRITERIA_URL, 
				operations = @ApiOperation(
						httpMethod = "GET", 
						authorizations = @Authorization("Basic"), 
						consumes = "application/json", 
						produces = "application/json", 
						nickname = GET_ALL_NOTIFICATION_CRITERIA, 
						responses = {
								@ApiResponse(code = 200), 
								@ApiResponse(code = 401), 
								@ApiResponse(code = 500) 
						}, 
						params = {}
						)
				),
		@Path(
				value = LICENSE_NOTIFICATION_CRITERIA_ID_URL, 
				operations = @ApiOperation(
						httpMethod = "GET", 
						authorizations = @Authorization("Basic"), 
						consumes = "application/json", 
						produces = "application/json", 
						nickname = GET_NOTIFICATION_CRITERIA, 
						responses = {
								@ApiResponse(code = 200), 
								@ApiResponse(code = 401), 
								@ApiResponse(code = 500) 
						}, 
						params = @Parameter(name = NOTIFICATION_CRITERIA_ID , required = true, paramType = "path", dataType = "string", example = "12334")
						)
				)
	})
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();	
		try {
			// Read before the pipeline is cleared, since clearing removes the path parameter. Null
			// means there was no id in the path, and the whole list is returned.
			String notificationCriteriaId = IDataUtil.getString(pipelineCursor, "$resourceID"); 
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			// The cast requires the registered converter to extend AbstractConverter, whose
			// jsonStringToDocument turns the Jackson output back into an IData document.
			AbstractConverter converter = (AbstractConverter) getConveter();
			if(notificationCriteriaId != null) {
				NotificationCriteria notificationCriteriaObj = licensePersistenceHandler.getNotificationCriteria(notificationCriteriaId);
				ObjectMapper mapper = new ObjectMapper();
				String response = mapper.writeValueAsString(notificationCriteriaObj);
				IDataUtil.put(pipeline.getCursor(), "notificationCriteria",converter.jsonStringToDocument(response));
				IDataUtil.put(pipeline.getCursor(), "result","success");
			}else {
				List<NotificationCriteria> notificationCriteriaList = licensePersistenceHandler.getAllNotificationCriteria();
				// An empty list is not an error: status is still 200 and only the result "No data
				// available" is returned.
				if(notificationCriteriaList.size()>0) {
					ObjectMapper mapper = new ObjectMapper();
					String response = mapper.writeValueAsString(notificationCriteriaList);
					IDataUtil.put(pipeline.getCursor(), "notificationCriteriaList",converter.jsonStringToDocument(response));
					IDataUtil.put(pipeline.getCursor(), "result","success");
				}else {
					IDataUtil.put(pipeline.getCursor(), "result","No data available");
				}
				APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(200);
			}			
		} catch (Exception exception) {
			// On failure the pipeline is cleared again, so partial output is dropped and only
			// result "failed" goes back with the exception.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			IDataUtil.put(pipeline.getCursor(), "result","failed");
			PGMediatorFaultHandler.LOG_RES.logger().error("0005.0049",
					new Object[] { MethodType.GET, exception.getMessage() }, exception.getCause());
			throw new BadRequestException(exception);
		}
		pipelineCursor.destroy();
	}

	@Override
	@Path(value = LICENSE_NOTIFICATION_CRITERIA_ID_URL, operations = @ApiOperation(httpMethod = "DELETE", authorizations = @Authorization("Basic"), consumes = "application/json", produces = "application/json", nickname = PURGE_NOTIFICATION_CRITERIA, responses = {
			@ApiResponse(code = 204), @ApiResponse(code = 401),@ApiResponse(code = 400), @ApiResponse(code = 500) }, params = @Parameter(name = NOTIFICATION_CRITERIA_ID , required = true, paramType = "path", dataType = "string", example = "12334")))
	public int handleDeleteRequest(IData pipeline) throws Exception {
		IDataCursor cursor = pipeline.getCursor();
		// Read before clearing for the same reason as in GET, because clearing would remove the
		// path parameter.
		String notificationCriteriaId = IDataUtil.getString(cursor, "$resourceID");
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		int statusCode = 204;
		if(notificationCriteriaId != null) {
			try {
				// Persistence errors are logged under 0005.0050 and rethrown as
				// BadRequestException, and no status code is set on that path.
				licensePersistenceHandler.deleteNotificationCriteria(notificationCriteriaId);
			}catch(Exception e) {
				PGMediatorFaultHandler.LOG_RES.logger().error("0005.0050",
						new Object[] { MethodType.DELETE, e.getMessage() }, e.getCause());
				throw new BadRequestException(e);				
			}
		}else {
			// Without an id nothing is deleted, and the status becomes 400 instead of 204.
			statusCode = 400;
		}	
		APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(statusCode);
		cursor.destroy();
		// The HTTP status goes out through setResponseStatusCode; the returned int is 0 on every
		// path that returns.
		return 0;
	}
}
