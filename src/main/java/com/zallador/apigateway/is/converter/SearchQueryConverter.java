package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.searchQuery.SearchQuery;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Converter that converts the SearchQuery to the IData
 *
 */
public class SearchQueryConverter extends AbstractConverter {

	public static final String BEAN_NAME = "searchQueryConverter";
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(SearchQueryConverter.class, ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);
	
	
	/**
	 * Always returns null.
	 * 
	 * @throws BadRequestException
	 * 
	 */
	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		// This overload always returns null; conversion happens in convertToObject(IData).
		return null;
	}
	

	/**
	 * Converts the IData to SearchQuery
	 * 
	 * @param pipelineData  - input IData
	 * 
	 * @return searchQuery - SearchQuery object
	 * 
	 * @throws BadRequestException
	 *
	 */
	@Override
	public Object convertToObject(IData pipelineData) throws BadRequestException {
		String searchQueryPayload = null;
		SearchQuery searchQuery = null;
		try {
			searchQueryPayload = documentToJsonString(pipelineData);

			// Unknown properties are ignored, so extra pipeline fields do not fail the mapping.
			ObjectMapper mapper = new ObjectMapper()
					.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);	
			searchQuery = mapper.readValue(searchQueryPayload, SearchQuery.class);

		} catch (Exception e) {

			LocalizedMessage msg = LOG_RES.newMessage("0011.0001", new Object[] { searchQueryPayload, e.getMessage() });
			LOG_RES.logger().errorString(msg);
			throw new BadRequestException(e);
		}

		return searchQuery;
	}

	/**
	 * Converts the search query to an IData object
	 * 
	 * @param object          - SearchQuery object
	 * @param pipelineCursor  - pipeline cursor
	 * 
	 * @throws Exception
	 */
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		
		// A null object leaves the pipeline unchanged.
		if (object == null)
            return;

		SearchQuery searchQuery = (SearchQuery) object;
		ObjectMapper mapper = new ObjectMapper();
		String stageResponsePayload = null;


		try {
			// Convert the POJO object to JSON String
			stageResponsePayload = mapper.writeValueAsString(searchQuery);
			
			// Convert the Document to IData
			IData searchQueryData = jsonStringToDocument(stageResponsePayload);		
			
			// Uses the same "searchQuery" key as convertToIDataArray, so either method replaces
			// what the other wrote.
			IDataUtil.put(pipelineCursor, "searchQuery", searchQueryData);	
			
		} catch (IOException e) {			
			LocalizedMessage msg = LOG_RES.newMessage("0011.0001", new Object[] { stageResponsePayload, e.getMessage() });
			LOG_RES.logger().errorString(msg);
			throw new BadRequestException(e);
		}

	}

	/**
	 * Converts the search query objects to an IData array and puts it into
	 * the pipeline
	 * 
	 * @param objects         - search query objects
	 * @param pipelineCursor  - pipeline cursor
	 * 
	 * @throws Exception
	 */
	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		List<IData> searchQueryIData = new ArrayList<>();
		
		ObjectMapper mapper = new ObjectMapper();
		
		// Each element must be a SearchQuery. Order is preserved, and an empty input puts an empty
		// array.
		for (Object object : objects) {
			
			SearchQuery searchQuery = (SearchQuery) object;
			String stageResponsePayload = mapper.writeValueAsString(searchQuery);
			IData stageIData = jsonStringToDocument(stageResponsePayload);
			
			searchQueryIData.add(stageIData);		
		}
		IDataUtil.put(pipelineCursor, "searchQuery", searchQueryIData.toArray(new IData[searchQueryIData.size()]));
	}

	
}
