/*
 * Exposes REST create, update, read and delete for global notification criteria by passing the
 * pipeline through a converter and a freshly created manager. Write requests convert and validate
 * the pipeline into a criteria object, persist it, clear the pipeline and set a status code. Reads
 * and deletes choose between one record and all records depending on whether "$resourceID" is
 * present. On any failure, each handler clears the pipeline, logs the HTTP method and message, and
 * rethrows as BadRequestException. The pipeline cursor is always destroyed in a finally block.
 */
package com.zallador.apigateway.is.rest.resource.handler.cloud.global;

import com.zallador.apigateway.cloud.metering.managers.GlobalNotificationCriteriaManager;
import com.zallador.apigateway.cloud.model.metering.GlobalNotificationCriteria;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.security.MethodType;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Collections;
import java.util.List;

public class GlobalNotificationCriteriaResourceHandler implements IResourceHandler {

	/**
	 * Resolves the converter from the bean registry on every call. It is used both to read request
	 * bodies and to write results back into the pipeline.
	 */
	private static Converter getConveter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.GLOBAL_NOTIFICATION_CRITERIA);
	}

	/**
	 * Returns a new manager for each request, so no manager state is shared between calls.
	 */
	private static GlobalNotificationCriteriaManager getNotificationManager() {
		return new GlobalNotificationCriteriaManager();
	}

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		Converter converter = getConveter();
		GlobalNotificationCriteriaManager manager = null;

		try {
			GlobalNotificationCriteria notificationCriteria = (GlobalNotificationCriteria) converter.convertAndValidate(pipelineCursor);
			// A null conversion result skips persistence but still falls through to a 201
			// response.
			if (notificationCriteria != null) {
				manager = getNotificationManager();
				// A false result from the manager is turned into an exception, so it reaches the
				// same BadRequestException path as a conversion failure.
				if (!manager.postGlobalNotificationCriteria(notificationCriteria)) {
					throw new Exception("Unable to create Notification");
				}
			}
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(201);
		} catch (Exception exception) {
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			PGMediatorFaultHandler.LOG_RES.logger().error("0005.0047",
					new Object[] { MethodType.POST, exception.getMessage() }, exception.getCause());
			// The original exception is wrapped, so the caller gets a bad-request fault whatever
			// the underlying cause was.
			throw new BadRequestException(exception);
		} finally {
			pipelineCursor.destroy();
		}

	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		Converter converter = getConveter();
		GlobalNotificationCriteriaManager manager = null;

		try {
			GlobalNotificationCriteria notificationCriteria = (GlobalNotificationCriteria) converter.convertAndValidate(pipelineCursor);
			// This follows the same flow as POST, but calls the update method and answers 200
			// instead of 201.
			if (notificationCriteria != null) {
				manager = getNotificationManager();
				if (!manager.putGlobalNotificationCriteria(notificationCriteria)) {
					throw new Exception("Unable to create Notification");
				}
			}
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(200);
		} catch (Exception exception) {
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			PGMediatorFaultHandler.LOG_RES.logger().error("0005.0048",
					new Object[] { MethodType.PUT, exception.getMessage() }, exception.getCause());
			throw new BadRequestException(exception);
		} finally {
			pipelineCursor.destroy();
		}
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String notificationId = IDataUtil.getString(pipelineCursor, "$resourceID");
		GlobalNotificationCriteriaManager manager = null;
		List<GlobalNotificationCriteria> criterias = null;

		Converter converter = getConveter();
		try {
			manager = getNotificationManager();

			// The pipeline is cleared before the lookup, so after conversion it holds only the
			// results. The cursor taken earlier is reused to write them.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			criterias = notificationId != null ? manager.getGlobalNotificationCriteriaByID(notificationId)
					: manager.getAllGlobalNotificationCriteria();

			// A null result becomes an empty list, so the converter always receives an array,
			// possibly of length zero.
			if (criterias == null) {
				criterias = Collections.emptyList();
			}
			converter.convertToIDataArray(criterias.toArray(), pipelineCursor);
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(200);

		} catch (Exception exception) {
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			PGMediatorFaultHandler.LOG_RES.logger().error("0005.0049",
					new Object[] { MethodType.GET, exception.getMessage() }, exception.getCause());
			throw new BadRequestException(exception);
		} finally {
			pipelineCursor.destroy();
		}
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String notificationId = IDataUtil.getString(pipelineCursor, "$resourceID");
		GlobalNotificationCriteriaManager manager = null;

		try {
			if (notificationId != null) {
				manager = getNotificationManager();
				// The deleted count comes back as a long and is narrowed to int for the return
				// value.
				return (int) manager.deleteGlobalNotificationCriteriaByID(notificationId);
			} else {
				// With no ID, nothing is deleted. The status is set to 204 and execution falls
				// through to return 0.
				APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(204);
			}
		} catch (Exception exception) {
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			PGMediatorFaultHandler.LOG_RES.logger().error("0005.0050",
					new Object[] { MethodType.DELETE, exception.getMessage() }, exception.getCause());
			throw new BadRequestException(exception);
		} finally {
			pipelineCursor.destroy();
		}

		return 0;
	}

}
