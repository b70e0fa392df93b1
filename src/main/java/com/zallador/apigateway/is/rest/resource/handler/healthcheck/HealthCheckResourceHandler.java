/*
 * Serves GET requests for the gateway health resource: it reads $resourceID from the pipeline,
 * validates and authorizes it, runs HealthChecker for that sub resource and writes the converted
 * response back into the pipeline. A red overall status still leaves the response in the pipeline
 * but ends the call with an exception; without a resource ID the pipeline is only cleared. POST,
 * PUT and DELETE do nothing.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import com.zallador.apigateway.is.converter.HealthCheckConverter;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.AuthFilter;
import com.zallador.pg.security.MethodType;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class HealthCheckResourceHandler implements IResourceHandler {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(HealthCheckResourceHandler.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	public static final String SUB_RESOURCE_ALL = "all";
	public static final String SUB_RESOURCE_ADMIN = "admin";
	public static final String SUB_RESOURCE_ENGINE = "engine";
	public static final String SUB_RESOURCE_EXTERNAL = "externalServices";

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		LOG_RES.logger().traceString("HealthCheckResourceHandler.handleGetRequest() called");
		IDataCursor pipelineCursor = pipeline.getCursor();
		// Read before the pipeline is cleared, since clearing removes the input.
		String resourceId = IDataUtil.getString(pipelineCursor, "$resourceID");
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);

		if (resourceId != null) {
			LOG_RES.logger()
					.traceString("HealthCheckResourceHandler.handleGetRequest() subresource: " + resourceId);
			HealthChecker healthChecker = new HealthChecker();
			healthChecker.validateSubResource(resourceId);
			// Runs after validation, so an unknown name fails with NotFoundException before any
			// authorization; the permission checked is e.g. "health_admin".
			AuthFilter.authorize("health_" + resourceId, MethodType.GET);
			HealthResponse healthResponse = healthChecker.check(resourceId);
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			HealthCheckConverter converter = new HealthCheckConverter();
			converter.convertToIData(healthResponse, pipelineCursor);
			// Only red throws; a yellow status returns normally with the response in place.
			if (healthResponse.getStatus().equals(HealthState.RED.getName())) {
				LOG_RES.logger().traceString("HealthCheckResourceHandler.handleGetRequest() completed");
				pipelineCursor.destroy();
				throw new Exception("APIGateway is unhealthy");
			}

		}
		LOG_RES.logger().traceString("HealthCheckResourceHandler.handleGetRequest() completed");

		pipelineCursor.destroy();
	}

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}

}
