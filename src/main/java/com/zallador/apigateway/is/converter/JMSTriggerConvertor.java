/*
 * Converts JMS trigger definitions between pipeline documents and JMSTrigger objects via JSON.
 * convertToObject turns the jmsTrigger document into a JSON string and binds it with Jackson. The
 * two write methods serialize objects to JSON and rebuild documents, stored under jmsTrigger for
 * one trigger or as an array under jmsTriggerList.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.jms.JMSTrigger;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class JMSTriggerConvertor extends AbstractConverter {

	public static final String BEAN_NAME = "jmsTriggerConvertor";
	/**
	 * Key for both the incoming trigger document and the single converted trigger written back.
	 */
	public static final String TRIGGER = "jmsTrigger";

	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		String jmsTriggerPayload = null;
		JMSTrigger jmsTrigger = null;

		IData jmsTriggerDocument = IDataUtil.getIData(pipelineCursor, TRIGGER);
		try {
			// An absent trigger document returns null rather than failing.
			if (jmsTriggerDocument == null) {
				return null;
			} else {
				jmsTriggerPayload = documentToJsonString(jmsTriggerDocument);
			}
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.USE_DEFAULTS);
			jmsTrigger = mapper.readValue(jmsTriggerPayload, JMSTrigger.class);
			return jmsTrigger;
		} catch (Exception e) {
			// Wraps every failure, whether from document conversion or Jackson binding, in a
			// BadRequestException that uses only the message text.
			throw new BadRequestException(e.getMessage());
		}
	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.USE_DEFAULTS);
		String jmsPayload = mapper.writeValueAsString(object);
		IData jmsDocument = jsonStringToDocument(jmsPayload);
		IDataUtil.put(pipelineCursor, TRIGGER, jmsDocument);
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {

		List<IData> jmsTriggerIdata = new ArrayList<IData>();
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.USE_DEFAULTS);
		// Elements are cast to JMSTrigger one by one, so a mixed array fails at the first foreign
		// element. The list is put only after the loop, so nothing is written when that happens.
		for (Object object : objects) {
			JMSTrigger jmsTrigger = (JMSTrigger)object;
			String responsePayload = mapper.writeValueAsString(jmsTrigger);
			IData responseIData = jsonStringToDocument(responsePayload);
			jmsTriggerIdata.add(responseIData);
		}
		IDataUtil.put(pipelineCursor, "jmsTriggerList", jmsTriggerIdata.toArray(new IData[jmsTriggerIdata.size()]));
	}
}
