/*
 * Converts web service endpoint aliases between IData documents and WebserviceEndpointAlias
 * objects through JSON. The cursor-based convertToObject returns null. The IData overload
 * serializes the whole given document to JSON and binds it. It logs every failure with message
 * 0004.0001 through the ElasticSearchConfiguration logging resources, then rethrows it as a
 * BadRequestException that keeps the cause. convertToIData writes one alias under
 * WebserviceEndpointAlias using field-based serialization, while convertToIDataArray writes an
 * IData array under the same key using Jackson's default getter-based rules.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.jms.WebserviceEndpointAlias;
import com.zallador.apigateway.core.datastore.ElasticSearchConfiguration;
import com.zallador.pg.exceptions.BadRequestException;
import com.webmethods.sc.LocalizedMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JMSWebserviceEndpointConvertor extends AbstractConverter {

	public static final String BEAN_NAME = "jmsWebserviceEndpointConvertor";

	public JMSWebserviceEndpointConvertor() {
	}

	/**
	 * The cursor form reads nothing and returns null; conversion happens only in the IData
	 * overload below.
	 */
	@Override
	public Object convertToObject(final IDataCursor pipelineCursor) throws BadRequestException, Exception {
		return null;
	}

	@Override
	public Object convertToObject(IData pipelineData) throws BadRequestException {

		String wsEndpointPayload = null;
		WebserviceEndpointAlias wsEndpointAlias = null;
		try {
			// The entire document, not a nested key, is treated as the alias, so its top-level
			// fields must match WebserviceEndpointAlias properties for the default mapper to bind
			// it.
			wsEndpointPayload = documentToJsonString(pipelineData);
			ObjectMapper mapper = new ObjectMapper();
			wsEndpointAlias = mapper.readValue(wsEndpointPayload, WebserviceEndpointAlias.class);
			return wsEndpointAlias;
		} catch (JsonParseException e) {
			LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[] { "", wsEndpointPayload, e.getMessage() }, ElasticSearchConfiguration.LOG_RES.bundleName(), getClass().getClassLoader());
			ElasticSearchConfiguration.LOG_RES.logger().errorString(msg.getMessage());
			throw new BadRequestException(e);
		} catch (JsonMappingException e) {
			LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[] { "", wsEndpointPayload, e.getMessage() }, ElasticSearchConfiguration.LOG_RES.bundleName(), getClass().getClassLoader());
			ElasticSearchConfiguration.LOG_RES.logger().errorString(msg.getMessage());
			throw new BadRequestException(e);
		} catch (IOException e) {
			LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[] { "", wsEndpointPayload, e.getMessage() }, ElasticSearchConfiguration.LOG_RES.bundleName(), getClass().getClassLoader());
			ElasticSearchConfiguration.LOG_RES.logger().errorString(msg.getMessage());
			throw new BadRequestException(e);
		} catch (Exception e) {
			LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[] { "", wsEndpointPayload, e.getMessage() }, ElasticSearchConfiguration.LOG_RES.bundleName(), getClass().getClassLoader());
			ElasticSearchConfiguration.LOG_RES.logger().errorString(msg.getMessage());
			throw new BadRequestException(e);
		}
	}

	@Override
	public void convertToIData(final Object object, final IDataCursor pipelineCursor) throws Exception {

		// A null alias writes nothing, leaving any existing WebserviceEndpointAlias entry in
		// place.
		if (object == null) {
			return;
		}

		final WebserviceEndpointAlias webserviceEndpointAlias = (WebserviceEndpointAlias) object;
		final ObjectMapper mapper = new ObjectMapper();

		String wsEndpointAliasResponsePayload = null;
		try {
			// Serializes from fields of any visibility, including private ones, and ignores
			// getters, so the document mirrors the object's stored fields rather than getter
			// results.
			mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker().withFieldVisibility(JsonAutoDetect.Visibility.ANY).withGetterVisibility(JsonAutoDetect.Visibility.NONE));
			wsEndpointAliasResponsePayload = mapper.writeValueAsString(webserviceEndpointAlias);
			IData wsEndpointAliasData = jsonStringToDocument(wsEndpointAliasResponsePayload);
			IDataUtil.put(pipelineCursor, "WebserviceEndpointAlias", wsEndpointAliasData);
		} catch (Exception e) {
			// The payload shown in the log message is null if serialization itself failed.
			LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[] { "", wsEndpointAliasResponsePayload, e.getMessage() }, ElasticSearchConfiguration.LOG_RES.bundleName(), getClass().getClassLoader());
			ElasticSearchConfiguration.LOG_RES.logger().errorString(msg.getMessage());
			throw new BadRequestException(e);
		}
	}

	@Override
	public void convertToIDataArray(final Object[] objects, final IDataCursor pipelineCursor) throws Exception {
		List<IData> webServiceEndpointIdata = new ArrayList<IData>();
		final ObjectMapper mapper = new ObjectMapper();
		// This mapper keeps default visibility, so properties come from public getters and public
		// fields and can differ from convertToIData output. A non-alias element fails the cast,
		// and nothing is written.
		for (final Object object : objects) {
			final WebserviceEndpointAlias webserviceEndpointAlias = (WebserviceEndpointAlias) object;
			final String webserviceEndpointPayload = mapper.writeValueAsString(webserviceEndpointAlias);
			IData aliasIData = jsonStringToDocument(webserviceEndpointPayload);
			webServiceEndpointIdata.add(aliasIData);
		}
		// Stored under the same key as a single alias, but as an IData array.
		IDataUtil.put(pipelineCursor, "WebserviceEndpointAlias", webServiceEndpointIdata.toArray(new IData[webServiceEndpointIdata.size()]));
	}
}
