/*
 * Base class for the App Mesh sub-resource handlers. It gives them one shared logger and a helper
 * that clears the pipeline by invoking the pub.flow clearPipeline service.
 */
package com.zallador.apigateway.is.rest.resource.handler.appmesh;

import com.zallador.apigateway.is.rest.resource.handler.SubResourceHandler;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;

public abstract class AppMeshSubResourceHandler implements SubResourceHandler {
	/**
	 * Static, so every subclass logs through this one logger under the gateway commons facility.
	 */
	protected static ILogger logger = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(AppMeshResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS)
			.logger();

	protected void clearPipeline(IData pipeline) throws Exception {
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
	}
}
