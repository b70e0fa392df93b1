/*
 * Writes a String array of tags into the pipeline as a list under "tags" by serializing it to JSON
 * and then converting that JSON back into a document. All other conversion methods do nothing or
 * return null.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

public class TagsConverter extends AbstractConverter {
	public static final String BEAN_NAME = "tagsConverter";

	/** Map key for array of Tag objects */
	private static final String TAGS_KEY = "tags";

	private final ObjectMapper mapper = new ObjectMapper();

	/** Tags converter resource */
	private static final ILoggingResources LOG_RES = new PGLoggingResources(TagsConverter.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/** Tags converter logger */
	private static final ILogger LOGGER = LOG_RES.logger();

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		// no implementation
		return null;
	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		// no implementation
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor)
			throws Exception {

		// A null array leaves the pipeline unchanged and adds no "tags" key.
		if (objects == null) {
			return;
		}

		// The runtime array type is checked, so only a true String[] is converted. An Object[]
		// that happens to hold strings is skipped without any error.
		if(objects instanceof String[]){
		try {
			String jsonString = mapper.writeValueAsString(objects);
			// The converted JSON array is wrapped under the "$rootArray" key.
			IData tagsAsIData = jsonStringToDocument(jsonString);
			IDataUtil.put(pipelineCursor, TAGS_KEY, ((Values) tagsAsIData).get("$rootArray"));

			} catch (Exception ex) {
				// Errors are logged but not rethrown, so the caller simply finds no "tags" key
				// instead of getting an exception.
				LOGGER.error("0300.8889", new Object[] { "Error while converting tags to IDATA - " + ex.getLocalizedMessage() }, ex);
			}
		}
	}

}
