/*
 * Answers GET with the stored customer meta info, turned into pipeline fields by the converter
 * registered for PRESENT_LIMITS, while POST, PUT and DELETE throw MethodNotAllowedException. Each
 * GET looks the converter up in the bean container and builds a new GlobalCustomerMetaInfoManager.
 * Both steps run before the try, so a failure in either escapes without clearing the pipeline or
 * being logged.
 */
package com.zallador.apigateway.is.rest.resource.handler.cloud.limits;

import com.zallador.apigateway.cloud.metering.managers.GlobalCustomerMetaInfoManager;
import com.zallador.apigateway.cloud.model.metering.CustomerMetaInfo;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.security.MethodType;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class PresentLimitsResourceHandler implements IResourceHandler {

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		/**
		 * Converter for sending out CustomerMetaInfo object
		 */
		Converter converter = getConverter();
		GlobalCustomerMetaInfoManager manager = getManager();
		// A null result is thrown inside this try, so it also reaches the catch below. That catch
		// clears the pipeline, logs code 0005.0049 and wraps the BadRequestException in a second
		// one.
		try {
			CustomerMetaInfo limits = manager.getCustomerMetaInfo();
			// The localized text is looked up on every call, before the null check, whether or not
			// it is used.
			String localizedMessage = PGMediatorFaultHandler.LOG_RES.getLocalizedMessage("0005.0078", new Object[0]);
			if (limits == null) {
				throw new BadRequestException(localizedMessage);
			}
			// Status 200 is set only after the conversion has succeeded.
			converter.convertToIData(limits, pipelineCursor);
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(200);
		} catch (Exception exception) {
			Service.doInvoke("pub.flow", "clearPipeline", pipeline);
			PGMediatorFaultHandler.LOG_RES.logger().error("0005.0049",
					new Object[] { MethodType.GET, exception.getMessage() }, exception.getCause());
			throw new BadRequestException(exception);
		} finally {
			// Runs on success and failure alike, so the cursor is released whichever way the
			// method exits.
			pipelineCursor.destroy();
		}
	}

	private GlobalCustomerMetaInfoManager getManager() {
		return new GlobalCustomerMetaInfoManager();
	}

	private Converter getConverter() {
		ConverterFactory convFactory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
		return convFactory.getConverter(ResourceType.PRESENT_LIMITS);
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

}
