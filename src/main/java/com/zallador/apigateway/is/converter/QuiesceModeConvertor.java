/*
 * Turns quiesce mode settings from an IData document into a QuiesceMode object, and writes one
 * back as a document under the response key. The document goes through validate before it is
 * serialized to JSON and bound by Jackson. Reads from a cursor return null, and array output is
 * not supported.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.quiesce.QuiesceMode;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;

public class QuiesceModeConvertor extends AbstractConverter {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(QuiesceModeConvertor.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	public static final String QUIESCEMODE_RESPONSE = "response";

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws Exception {
		return null;
	}

	@Override
	public Object convertToObject(IData pipelineData) throws Exception {

		// validate is called before the document is turned into JSON.
		validate(pipelineData);

		String quiesceModePayload = null;

		try {
			quiesceModePayload = documentToJsonString(pipelineData);
			ObjectMapper mapper = new ObjectMapper();
			QuiesceMode quiesceMode = mapper.readValue(quiesceModePayload, QuiesceMode.class);

			return quiesceMode;

		} catch (IOException e) {
			// Parse errors are logged only at debug level and reported as BadRequestException
			// carrying the localized text.
			LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[] { quiesceModePayload, e.getMessage() }, LOG_RES.bundleName(),
					getClass().getClassLoader());
			LOG_RES.logger().debugString(msg.getMessage());
			throw new BadRequestException(msg.getMessage(), e);
		}

	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

		if (object == null) {
			return;
		}

		ObjectMapper mapper = new ObjectMapper();
		// Null fields are left out of the response document.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		String quiesceModePayload = mapper.writeValueAsString(object);
		IData quiesceModeIData = jsonStringToDocument(quiesceModePayload);

		IDataUtil.put(pipelineCursor, QUIESCEMODE_RESPONSE, quiesceModeIData);

	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		throw new UnsupportedOperationException();

	}

}
