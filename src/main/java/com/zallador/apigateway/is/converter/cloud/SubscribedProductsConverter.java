/*
 * Serializes subscribed product details into an IData array under "subscribedProducts". Each
 * ProductDetail is written to JSON with one shared ObjectMapper and parsed back into a document,
 * in input order. The single-object and inbound methods do nothing, and the inbound one returns
 * null.
 */
package com.zallador.apigateway.is.converter.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.cloud.model.ProductDetail;
import com.zallador.apigateway.is.converter.AbstractConverter;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class SubscribedProductsConverter extends AbstractConverter{

	public static final String BEAN_NAME = "subscribedProductsConverter";
	public static final String SUBSCRIBED_PRODUCTS = "subscribedProducts";
	
	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		return null;
	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

		List<IData> subscribedProducts = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();
		// Each element is cast to ProductDetail, so any other type raises ClassCastException
		// before anything is written; an empty input writes an empty array.
		for (Object object : objects) {
			ProductDetail productDetail = (ProductDetail) object;
			String productsSubscribedResponsePayload = mapper.writeValueAsString(productDetail);
			IData product = jsonStringToDocument(productsSubscribedResponsePayload);
			subscribedProducts.add(product);
		}
		IDataUtil.put(pipelineCursor, SUBSCRIBED_PRODUCTS, subscribedProducts.toArray(new IData[subscribedProducts.size()]));
		
	}
}
