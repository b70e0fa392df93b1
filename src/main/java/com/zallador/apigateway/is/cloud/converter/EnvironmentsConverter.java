/*
 * Converts an array of cloud Environment objects for the pipeline: each is serialised to JSON with
 * Jackson, turned into an IData document, and all of them are stored under the "environments" key.
 * Only this array direction is implemented; the single-object methods return null or do nothing.
 */
package com.zallador.apigateway.is.cloud.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.cloud.model.Environment;
import com.zallador.apigateway.is.converter.AbstractConverter;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class EnvironmentsConverter extends AbstractConverter {

	public static final String BEAN_NAME = "environmentsConverter";

	public static final String ENVIRONMENTS = "environments";

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		// Reading from the pipeline always returns null.
		return null;
	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		List<IData> environments = new ArrayList<IData>();
		ObjectMapper mapper = new ObjectMapper();

		for (Object object : objects) {
			// Every element is cast to Environment, so any other element type throws
			// ClassCastException.
			Environment cloudEnvironment = (Environment) object;
			String environmentsResponsePayload = mapper.writeValueAsString(cloudEnvironment);
			// The JSON string becomes an IData document through the inherited helper.
			IData environment = jsonStringToDocument(environmentsResponsePayload);
			environments.add(environment);
		}
		// An empty input array still stores an empty IData array under the key.
		IDataUtil.put(pipelineCursor, ENVIRONMENTS, environments.toArray(new IData[environments.size()]));
	}
}
