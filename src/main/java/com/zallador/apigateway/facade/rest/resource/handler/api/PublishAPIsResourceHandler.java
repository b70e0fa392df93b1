/*
 * Publishes a batch of APIs through the bulk operation manager and answers only PUT. The request
 * pipeline is converted into a PublishAPIsRequest, and the manager returns an acknowledgement. The
 * pipeline is then cleared and refilled from that acknowledgement by the same converter. POST, GET
 * and DELETE throw MethodNotAllowedException.
 */
package com.zallador.apigateway.facade.rest.resource.handler.api;

import com.zallador.apigateway.core.portal.IAPIsBulkOperationManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.portalgateway.model.APIPortalPublishACK;
import com.zallador.apigateway.portalgateway.model.PublishAPIsRequest;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class PublishAPIsResourceHandler implements IResourceHandler {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PublishAPIsResourceHandler.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final LogUtils log = new LogUtils(PublishAPIsResourceHandler.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();
	/**
	 * Fetched once when the class loads and shared by every instance.
	 */
	private static final IAPIsBulkOperationManager bulkOpertaionManager = (IAPIsBulkOperationManager) BeanConfigUtil
			.getInstance().getBean("apisBulkOpertaionManager");

	public void handlePostRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		Converter converter = getPublishAPIsConverter();
		IDataCursor pipelineCursor = pipeline.getCursor();
		try {
		// The same converter reads the request here and writes the acknowledgement below.
		PublishAPIsRequest requestObj = (PublishAPIsRequest) converter.convertToObject(pipelineCursor);
		APIPortalPublishACK response = bulkOpertaionManager.publishAPIs(requestObj);
		// The pipeline is cleared only after publishAPIs returns, so a failure leaves the request
		// input in place.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);

		converter.convertToIData(response, pipelineCursor);
		} finally {
			// The cursor is released on both success and failure.
			pipelineCursor.destroy();
		}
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
	private Converter getPublishAPIsConverter() {
		// Looked up on each call, so each PUT asks the factory again.
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.PUBLISH_APIS);
	}
}
