/*
 * Serves the cluster liveness GET by running HealthChecker for the cluster liveness sub-resource
 * and signalling an unhealthy result by throwing, so the request fails instead of returning a
 * body. PUT, POST and DELETE do nothing.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class ClusterHealthCheckResourceHandler implements IResourceHandler {
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ClusterHealthCheckResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	public static final String SUB_RESOURE_LIVELINESS = "clusterLivliness";
	
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		LOG_RES.logger().traceString("ClusterHealthCheckResourceHandler.handleGetRequest() called");
		IDataCursor pipelineCursor = pipeline.getCursor();
		// The pipeline is cleared both before and after the check, so neither the request inputs
		// nor anything added during the check reach the response.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		HealthChecker healthChecker = new HealthChecker();
        HealthResponse healthResponse = healthChecker.check(SUB_RESOURE_LIVELINESS);
        Service.doInvoke("pub.flow", "clearPipeline", pipeline);
        // Status is compared by the string name of RED. The cursor is destroyed on both branches
        // before the method returns or throws.
        if(healthResponse.getStatus().equals(HealthState.RED.getName())) {
        	LOG_RES.logger().traceString("ClusterHealthCheckResourceHandler.handleGetRequest() completed");
		 	pipelineCursor.destroy();
    		throw new Exception("APIGateway is unhealthy");
        } else {
        	LOG_RES.logger().traceString("ClusterHealthCheckResourceHandler.handleGetRequest() completed");
       	 	pipelineCursor.destroy();
        }
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
	}

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}

}
