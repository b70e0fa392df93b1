/*
 * Registers a converter whose three conversions do nothing. convertToObject returns null and the
 * two IData writers leave the pipeline untouched.
 */
package com.zallador.apigateway.is.converter;

import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IDataCursor;

public class MicroGatewayConvertor extends AbstractConverter {

	public static final String BEAN_NAME = "microGatewayConvertor";
	
	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		return null;
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		
		//Nothing to do
	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		
		//Nothing to do
	}
}
