/*
 * Serves the subscribed-products REST resource for the IDM cloud user and answers only GET; POST,
 * PUT, DELETE and PATCH throw MethodNotAllowedException. A GET reads the caller's JWT from the
 * pipeline and then empties the pipeline. It asks the IDM users manager for the products tied to
 * that token and writes them back into the same pipeline through the converter registered for
 * SUBSCRIBED_PRODUCTS.
 */
package com.zallador.apigateway.is.rest.resource.handler.cloud.idm;

import com.zallador.apigateway.cloud.model.ProductDetail;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISIDMUsersManagerImpl;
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
import com.wm.data.IDataUtil;

public class SubscribedProductsResourceHandler implements IResourceHandler {

	@Override
	public void handlePostRequest(IData input) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	@Override
	public void handlePutRequest(IData input) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	@Override
	public void handleGetRequest(IData input) throws Exception {
		try {
   			Converter converter = getConveter();
   			ISIDMUsersManagerImpl userManager = ISIDMUsersManagerImpl.getInstance();
   			IDataCursor idc = input.getCursor();
   			// The token must be read before the next line, because clearPipeline with no preserve
   			// list removes every field from input, the token included.
   			String token = IDataUtil.getString(idc, "idm_jwt_token");
   			Service.doInvoke("pub.flow", "clearPipeline", input);

   			ProductDetail[] apiModels = userManager.getSubscribedProducts(token);

			// Conversion writes through a new cursor on input, so the products land in the
			// pipeline that was just emptied.
			converter.convertToIDataArray( apiModels, input.getCursor());
			APIGatewayServiceResponseUtils.getInstance().setResponseStatusCode(200);
		}
		catch (Exception e){
			PGMediatorFaultHandler.LOG_RES.logger().error("0005.0049", new Object[] {MethodType.GET, e.getMessage()}, e);
			throw new BadRequestException(e);
		}
	}

	@Override
	public int handleDeleteRequest(IData input) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}

	@Override
	public void handlePatchRequest(IData input) throws Exception {
		throw new MethodNotAllowedException("Method not allowed");
	}
	/**
	 * Looks up the converter factory bean on every call and returns its converter for
	 * SUBSCRIBED_PRODUCTS.
	 */
	private static Converter getConveter(){
        ConverterFactory convFactory =(ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
        return convFactory.getConverter(ResourceType.SUBSCRIBED_PRODUCTS);
    }
}
