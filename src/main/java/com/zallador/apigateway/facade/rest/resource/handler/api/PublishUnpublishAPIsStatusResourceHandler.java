/*
 * Reports the status of a bulk publish or unpublish operation and answers only POST. The status is
 * looked up from the link value in the pipeline. The pipeline is then cleared and filled with the
 * converted APIPackageResponse. PUT, GET and DELETE throw MethodNotAllowedException.
 */
package com.zallador.apigateway.facade.rest.resource.handler.api;

import com.zallador.apigateway.core.portal.IAPIsBulkOperationManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.portalgateway.model.APIPackageResponse;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class PublishUnpublishAPIsStatusResourceHandler implements IResourceHandler {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PublishUnpublishAPIsStatusResourceHandler.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final LogUtils log = new LogUtils(PublishUnpublishAPIsStatusResourceHandler.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();
	/**
	 * Fetched once when the class loads and shared by every instance.
	 */
	private static final IAPIsBulkOperationManager bulkOpertaionManager = (IAPIsBulkOperationManager) BeanConfigUtil
			.getInstance().getBean("apisBulkOpertaionManager");

	public void handlePostRequest(IData pipeline) throws Exception {
		Converter converter = getPublishUnpublishStatusConverter();
		IDataCursor pipelineCursor = pipeline.getCursor();
		try {
			// A missing link key yields null, which is passed to getStatus unchanged.
			String link = IDataUtil.getString(pipelineCursor, "link");

			APIPackageResponse response = bulkOpertaionManager.getStatus(link);
			// The pipeline is cleared only after getStatus returns, so a failure leaves the input
			// pipeline untouched.
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);

			converter.convertToIData(response, pipelineCursor);
		} finally {
			// The cursor is released whether or not the lookup succeeds.
			pipelineCursor.destroy();
		}
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	public void handleGetRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");

	}

	public int handleDeleteRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	/**
	 * Returns the converter instance for the resource type at hand.
	 * 
	 */
	private Converter getPublishUnpublishStatusConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		// Converter registered for the status resource type, used here only to write the response.
		return convFactory.getConverter(ResourceType.PUBLISH_UNPUBLISH_STATUS);
	}
}
