/*
 * Maps stage promotions between IData documents and Promotion objects through a JSON round trip
 * with Jackson. Reading takes a whole document and ignores unknown properties; reading from a
 * cursor is not supported. Writing puts one document, or an array of them, under the promotion
 * key.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.stage.Promotion;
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
 * Promotion and vice-versa
 * 
 */

public class PromotionConverter extends AbstractConverter {

	/**
	 * This names represents the name definition of this bean in the spring
	 * configuration
	 */
	public static final String BEAN_NAME = "promotionConverter";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PromotionConverter.class,
			ILoggerProvider.LoggingFacility.STAGE_MANAGEMENT);

	/**
	 * Not supported for promotions; always returns null.
	 */

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		return null;
	}

	@Override
	public Object convertToObject(IData pipelineData) throws BadRequestException {

		String promotionPayload = null;
		Promotion promotion = null;

		try {
			promotionPayload = documentToJsonString(pipelineData);
			// Unknown properties are ignored, so extra document fields do not make the read fail.
			ObjectMapper mapper = new ObjectMapper()
					.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			promotion = mapper.readValue(promotionPayload, Promotion.class);

			return promotion;

		} catch (Exception e) {
			// The payload in the message stays null if documentToJsonString itself failed; every
			// failure reaches the caller as BadRequestException.
			LocalizedMessage msg = LOG_RES.newMessage("0011.0001", new Object[] { promotionPayload, e.getMessage() });
			LOG_RES.logger().errorString(msg);
			throw new BadRequestException(e);
		}

	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

		// A null promotion writes nothing, so the promotion key stays absent from the pipeline.
		if (object == null) {
			return;
		}

		Promotion promotion = (Promotion) object;
		ObjectMapper mapper = new ObjectMapper();
		String promotionResponsePayload = null;
		try {
			// Only IOException is turned into BadRequestException here; other runtime errors
			// propagate unchanged.
			promotionResponsePayload = mapper.writeValueAsString(promotion);

			IData promotionData = jsonStringToDocument(promotionResponsePayload);
			IDataUtil.put(pipelineCursor, "promotion", promotionData);

		} catch (IOException e) {
			LocalizedMessage msg = LOG_RES.newMessage("0011.0001",
					new Object[] { promotionResponsePayload, e.getMessage() });
			LOG_RES.logger().errorString(msg);
			throw new BadRequestException(e);
		}

	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

		List<IData> promotionsIData = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();

		for (Object object : objects) {

			Promotion promotion = (Promotion) object;
			String promotionResponsePayload = mapper.writeValueAsString(promotion);
			IData promotionIData = jsonStringToDocument(promotionResponsePayload);
			promotionsIData.add(promotionIData);
		}

		// Single and array results share the promotion key, so callers find either a document or a
		// document array there; elements are not null-checked in this loop.
		IDataUtil.put(pipelineCursor, "promotion", promotionsIData.toArray(new IData[promotionsIData.size()]));

	}

}
