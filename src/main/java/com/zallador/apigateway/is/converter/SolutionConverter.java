/*
 * Maps Solution objects to and from webMethods IData documents by round-tripping them through JSON
 * with Jackson and the inherited documentToJsonString and jsonStringToDocument helpers. Reading
 * works only from a whole IData, not from a pipeline cursor. Writing puts a single document under
 * solution or an array under solutions.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.solution.Solution;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class SolutionConverter extends AbstractConverter<Solution, SolutionConverter.SolutionConverterContext> {

	/**
	 * Returns null without reading the cursor, so callers must use the IData overload to get a
	 * Solution.
	 */
	@Override
	public Solution convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		//Unsupported conversion from IData to Solution.
		return null;
	}

	@Override
	public Solution convertToObject(IData pipelineData) throws BadRequestException, Exception {
		
		// The whole document is taken as the Solution body, so its top-level keys are bound to
		// Solution's JSON properties.
		String strategyPayload = documentToJsonString(pipelineData);

		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(strategyPayload, Solution.class);
	}

	@Override
	public void convertToIData(Solution object, IDataCursor pipelineCursor) throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		String json = mapper.writeValueAsString(object);
		IDataUtil.put(pipelineCursor, "solution", jsonStringToDocument(json));
	}

	@Override
	public void convertToIDataArray(Solution[] objects, IDataCursor pipelineCursor) throws Exception {
		List<IData> result = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();
		// An empty input still puts an empty IData array under solutions.
		for (Solution object : objects) {
			String payload = mapper.writeValueAsString(object);
			IData solutionIData = jsonStringToDocument(payload);
			result.add(solutionIData);
		}
		IDataUtil.put(pipelineCursor, "solutions", result.toArray(new IData[result.size()]));
	}
	
	/**
	 * Empty context type that only fills AbstractConverter's second generic parameter.
	 */
	public static class SolutionConverterContext implements ConverterContext{}
}
