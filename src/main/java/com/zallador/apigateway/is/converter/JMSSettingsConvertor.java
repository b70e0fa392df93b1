/*
 * Maps JMS connection aliases between the pipeline and JMSConnectionAlias objects by
 * round-tripping through JSON. Reading takes the document under jms, converts it to a JSON string
 * and lets Jackson bind it. Writing serializes the object and converts the JSON back into a
 * document, stored under jms for one object or under jmsList for an array.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.jms.JMSConnectionAlias;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class JMSSettingsConvertor extends AbstractConverter {


	public static final String BEAN_NAME = "jmsSettingsConvertor";
	/**
	 * Pipeline key used both for the incoming document and for a single converted alias written
	 * back.
	 */
	public static final String JMS = "jms";
	
	
	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		String jmsPayload = null;
		JMSConnectionAlias jmsConnectionAlias = null;

		IData jmsDocument = IDataUtil.getIData(pipelineCursor, JMS);
		try {
			// A missing jms document yields null instead of an error.
			if (jmsDocument == null) {
				return null;
			} else {
				jmsPayload = documentToJsonString(jmsDocument);
			}
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.USE_DEFAULTS);
			jmsConnectionAlias = mapper.readValue(jmsPayload, JMSConnectionAlias.class);
			return jmsConnectionAlias;
		} catch (Exception e) {
			// Any conversion or binding failure becomes a BadRequestException built from the
			// original message text only.
			throw new BadRequestException(e.getMessage());
		}
	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.USE_DEFAULTS);
		String jmsPayload = mapper.writeValueAsString(object);
		IData jmsDocument = jsonStringToDocument(jmsPayload );
		IDataUtil.put(pipelineCursor, JMS, jmsDocument);
		
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		
		List<IData> jmsIdata = new ArrayList<IData>();
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.USE_DEFAULTS);
		// Every element must be a JMSConnectionAlias or the cast fails, and nothing is written in
		// that case. An empty array writes an empty document list under jmsList.
		for (Object object : objects) {
			JMSConnectionAlias jmsConnectionAlias = (JMSConnectionAlias)object;
			String responsePayload = mapper.writeValueAsString(jmsConnectionAlias);
			IData responseIData = jsonStringToDocument(responsePayload );
			jmsIdata.add(responseIData);
		}

		IDataUtil.put(pipelineCursor, "jmsList", jmsIdata.toArray(new IData[jmsIdata.size()]));
	}
}
