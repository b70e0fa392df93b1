/*
 * Builds a PortalEvent from pipeline data. The executor and source sub-documents are turned into
 * JSON with documentToJsonString and bound by Jackson to Executor and Source. contextdata is kept
 * as a raw JSON string, "type" is parsed into an EventType and "eventid" is copied as is. Only
 * this inbound direction is implemented, and each step is traced through log().
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.model.events.EventType;
import com.zallador.apigateway.model.events.Executor;
import com.zallador.apigateway.model.events.PortalEvent;
import com.zallador.apigateway.model.events.Source;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class AccessTokenConverter extends AbstractConverter {

	public static final String BEAN_NAME = "accessTokenConverter";
	
	@Override
	public Object convertToObject(IDataCursor idc) throws Exception {
		PortalEvent accReq = new PortalEvent();
		
		IData asIData = IDataUtil.getIData(idc, "executor");
		ObjectMapper mapper = new ObjectMapper();
		// With this flag off, extra fields in the executor or source documents are ignored instead
		// of failing the binding.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		String jsonString = documentToJsonString(asIData);
		log("Executor object as JSON String: " + jsonString);
		Executor executor = mapper.readValue(jsonString, Executor.class);
		
		asIData = IDataUtil.getIData(idc, "source");
		jsonString = documentToJsonString(asIData);
		log("Source object as JSON String: " + jsonString);
		Source source = mapper.readValue(jsonString, Source.class);
		
		asIData = IDataUtil.getIData(idc, "contextdata");
		// jsonString is reused here and this value is not parsed. Its final value, the context
		// data JSON, is what setContextData stores below.
		jsonString = documentToJsonString(asIData);
		log("contextdata object as JSON String: " + jsonString);
		
		// valueOf matches constant names exactly and is case-sensitive. An unknown type throws
		// IllegalArgumentException and a missing one throws NullPointerException, both propagating
		// to the caller.
		EventType reqKeyType = EventType.valueOf(IDataUtil.getString(idc, "type"));
		log("EventType: " + IDataUtil.getString(idc, "type"));

		String eventId = IDataUtil.getString(idc, "eventid");
		log("event ID: " + eventId);

		accReq.setExecutor(executor);
		accReq.setSource(source);
		accReq.setContextData(jsonString);
		accReq.setEventId(eventId);
		accReq.setEventType(reqKeyType);

		return accReq;
	}

	@Override
	public void convertToIData(Object object, IDataCursor idc) {
		// Not needed
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor idc) throws Exception {
		// Not needed
		
	}

	private static final LogUtils log = new LogUtils(AccessTokenConverter.class, ILoggerProvider.LoggingFacility.PORTAL_CONFIGURATION);
	private static final PGLogger logger = log.getLogger();
	/**
	 * Each message gets the class name and a dot as a prefix and is written at trace level.
	 */
	private void log(String txt) {
		logger.traceString(this.getClass().getName() + "." + txt);
	}

}
