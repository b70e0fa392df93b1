/*
 * Handles a REST request that unpublishes APIs in bulk, and only a PUT request does any work. PUT
 * reads the pipeline into a PublishAPIsRequest through the PUBLISH_APIS converter and passes it to
 * the statically held bulk-operation manager. It then empties the pipeline and writes the returned
 * acknowledgement back into it through the same cursor.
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

/**
 * Only PUT is supported. The other verbs throw MethodNotAllowedException.
 */
public class UnpublishAPIsResourceHandler implements IResourceHandler {

	/**
	 * Must stay above logger, because static fields initialise in order and logger is built from
	 * LOG_RES.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(UnpublishAPIsResourceHandler.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	private static final LogUtils log = new LogUtils(UnpublishAPIsResourceHandler.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	private static final PGLogger logger = LOG_RES.logger();
	/**
	 * Resolved once when the class is initialised, so the bean must be available by then.
	 */
	private static final IAPIsBulkOperationManager bulkOpertaionManager = (IAPIsBulkOperationManager) BeanConfigUtil.getInstance()
			.getBean("apisBulkOpertaionManager");

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		Converter converter = getPublishAPIsConverter();
		// The one cursor serves both the read of the request and the write of the acknowledgement,
		// and is destroyed only at the end of the method.
		IDataCursor pipelineCursor = pipeline.getCursor();
		// Uses the PUBLISH_APIS converter for both the request and the response.
		PublishAPIsRequest requestObj = (PublishAPIsRequest) converter.convertToObject(pipelineCursor);
		APIPortalPublishACK response = bulkOpertaionManager.unpublishAPIs(requestObj);
		// Cleared after the request has been read and the unpublish has run. Only the converted
		// acknowledgement is put back afterwards.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		converter.convertToIData(response, pipelineCursor);
		pipelineCursor.destroy();
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	/**
	 * Declared to return an int, but it always throws, so no value is ever returned.
	 */
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	/**
	 * Unlike the bulk manager, the converter factory is looked up again on every PUT.
	 */
	private Converter getPublishAPIsConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.PUBLISH_APIS);
	}

}
