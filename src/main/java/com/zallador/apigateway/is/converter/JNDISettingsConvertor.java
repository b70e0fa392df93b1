/*
 * Converts JNDI provider aliases between pipeline documents and JNDIProviderAlias objects, using
 * JSON as the intermediate form. Reading binds the document found under jndi. Writing serializes
 * with a default Jackson mapper and stores the document under jndi, or stores an array of
 * documents under jndiList.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.jms.JNDIProviderAlias;
import com.zallador.pg.exceptions.BadRequestException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class JNDISettingsConvertor extends AbstractConverter {


	public static final String BEAN_NAME = "jndiSettingsConvertor";
	public static final String JNDI = "jndi";
	
	
	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws BadRequestException, Exception {
		String jndiPayload = null;
		JNDIProviderAlias jndi = null;

		IData jndiDocument = IDataUtil.getIData(pipelineCursor, JNDI);
		try {
			// No jndi document in the pipeline gives null instead of an exception.
			if (jndiDocument == null) {
				return null;
			} else {
				jndiPayload = documentToJsonString(jndiDocument);
			}
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.USE_DEFAULTS);
			jndi = mapper.readValue(jndiPayload, JNDIProviderAlias.class);
			return jndi;
		} catch (Exception e) {
			// Any failure becomes a BadRequestException built from the original message only.
			throw new BadRequestException(e.getMessage());
		}
	}

	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {

		// Unlike the read path, this mapper has no inclusion setting and serializes with Jackson
		// defaults.
		ObjectMapper mapper = new ObjectMapper();
		String jndiPayload = mapper.writeValueAsString(object);
		IData jndiDocument = jsonStringToDocument(jndiPayload );
		IDataUtil.put(pipelineCursor, JNDI, jndiDocument);
		
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		List<IData> jndiIdata = new ArrayList<IData>();
		ObjectMapper mapper = new ObjectMapper();
		// Each element must be a JNDIProviderAlias. The array is written only after all elements
		// convert, so one bad element leaves jndiList unset.
		for (Object object : objects) {
			JNDIProviderAlias jndiProviderAlias = (JNDIProviderAlias)object;
			String responsePayload = mapper.writeValueAsString(jndiProviderAlias);
			IData responseIData = jsonStringToDocument(responsePayload );
			jndiIdata.add(responseIData);
		}

		IDataUtil.put(pipelineCursor, "jndiList", jndiIdata.toArray(new IData[jndiIdata.size()]));
	}
}
