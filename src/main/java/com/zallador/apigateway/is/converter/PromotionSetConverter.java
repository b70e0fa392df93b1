/*
 * Converts promotion sets between IData documents and PromotionSet objects by way of JSON, in the
 * same shape as the promotion converter but under the promotionSet key. Documents are read with
 * unknown properties ignored, and cursor input is not supported. Both single and array output use
 * that same key.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.stage.PromotionSet;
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
 * This class provides functionality to convert IData to
 * PromotionSet and vice-versa
 * 
 */

public class PromotionSetConverter extends AbstractConverter {

	/**
	 * This names represents the name definition of this bean in the spring
	 * configuration
	 */
	public static final String BEAN_NAME = "promotionSetConverter";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PromotionSetConverter.class,
			ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);

	/**
	 * Not supported for promotion sets; always returns null.
	 */

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		return null;
	}

	@Override
	public Object convertToObject(IData pipelineData) throws BadRequestException {

		String promotionSetPayload = null;
		PromotionSet promotionSet = null;

		try {
			// The document is turned into JSON first so Jackson can bind it; the mapper below
			// skips unknown fields.
			promotionSetPayload = documentToJsonString(pipelineData);
			ObjectMapper mapper = new ObjectMapper()
					.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			promotionSet = mapper.readValue(promotionSetPayload, PromotionSet.class);

			return promotionSet;

		} catch (Exception e) {
			// Logs the payload that failed, which stays null if the document could not be turned
			// into JSON, then rethrows as BadRequestException.
			LocalizedMessage msg = LOG_RES.newMessage("0011.0001",
					new Object[] { promotionSetPayload, e.getMessage() });
			LOG_RES.logger().errorString(msg);
			throw new BadRequestException(e);
		}

	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

		// Null input writes nothing to the pipeline.
		if (object == null) {
			return;
		}

		PromotionSet promotionSet = (PromotionSet) object;
		ObjectMapper mapper = new ObjectMapper();
		String promotionSetResponsePayload = null;
		try {
			// Null fields are kept in the output, since this mapper does not set NON_NULL
			// inclusion.
			promotionSetResponsePayload = mapper.writeValueAsString(promotionSet);

			IData promotionData = jsonStringToDocument(promotionSetResponsePayload);
			IDataUtil.put(pipelineCursor, "promotionSet", promotionData);

		} catch (IOException e) {
			LocalizedMessage msg = LOG_RES.newMessage("0011.0001",
					new Object[] { promotionSetResponsePayload, e.getMessage() });
			LOG_RES.logger().errorString(msg);
			throw new BadRequestException(e);
		}

	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

		// Each element is cast and serialized in input order; an element that is not a
		// PromotionSet fails with ClassCastException.
		List<IData> promotionsIData = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();

		for (Object object : objects) {

			PromotionSet promotionSet = (PromotionSet) object;
			String promotionResponsePayload = mapper.writeValueAsString(promotionSet);
			IData promotionIData = jsonStringToDocument(promotionResponsePayload);
			promotionsIData.add(promotionIData);
		}

		// An empty input still writes an empty array under promotionSet.
		IDataUtil.put(pipelineCursor, "promotionSet", promotionsIData.toArray(new IData[promotionsIData.size()]));

	}

}
