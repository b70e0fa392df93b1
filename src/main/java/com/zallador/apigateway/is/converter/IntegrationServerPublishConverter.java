/*
 * Converter whose three operations are no-ops. Reading from the pipeline always returns null, and
 * writing a single object or an array leaves the pipeline cursor unchanged.
 */
package com.zallador.apigateway.is.converter;

import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IDataCursor;

public class IntegrationServerPublishConverter extends AbstractConverter{

	@Override
	public Object convertToObject(final IDataCursor pipelineCursor)
			throws BadRequestException, Exception {
		return null;
	}

	@Override
	public void convertToIData(final Object object, final IDataCursor pipelineCursor)
			throws Exception {
		
	}

	@Override
	public void convertToIDataArray(final Object[] object, final IDataCursor pipelineCursor)
			throws Exception {
		
	}

}
