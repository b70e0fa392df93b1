/*
 * Converts webhooks between IData pipeline documents and Java objects by way of JSON. Inbound, the
 * validated document is rendered as JSON, bound to a Webhook with Jackson and given the pipeline's
 * "id" if one is present. Outbound, one object or an array is serialized and parsed back into
 * documents stored under "response".
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.webhook.Webhook;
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

public class WebhookConvertor extends AbstractConverter{
	
	/**
	 * Supplies the message bundle and logger used to report JSON binding failures.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			WebhookConvertor.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	public static final String WEBHOOK_RESPONSE = "response";
	
	@Override
	public Object convertToObject(IDataCursor pipelineCursor) throws Exception {
		return null;
	}

	@Override
	public Object convertToObject(IData pipelineData) throws Exception {
		validate(pipelineData);
		String webhookPayload = null;
		try {
			webhookPayload = documentToJsonString(pipelineData);
			ObjectMapper mapper = new ObjectMapper();
			Webhook webhook = mapper.readValue(webhookPayload, Webhook.class);
			// A non-null "id" in the pipeline document replaces whatever id the JSON binding
			// produced; when it is absent, the bound value is kept.
			String id = IDataUtil.getString(pipelineData.getCursor(), "id");
			if (id != null) {
				webhook.setId(id);
			}
			return webhook;
		} catch (IOException e) {
			// Malformed or unmappable JSON is logged at debug level with the payload and reported
			// as a bad request; the payload in the message stays null if rendering the document
			// itself threw.
			LocalizedMessage msg = new LocalizedMessage("0004.0001", new Object[] {webhookPayload, e.getMessage()}, LOG_RES.bundleName(), getClass().getClassLoader());
			LOG_RES.logger().debugString(msg.getMessage());
			throw new BadRequestException(msg.getMessage(), e);
		}
	}
	
	@Override
	public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
		// A null object writes nothing, so any existing "response" entry is left untouched.
		if (object == null) {
			return;
		}
		ObjectMapper mapper = new ObjectMapper();
		String webhookPayload = mapper.writeValueAsString(object);
		IData webhookIData = jsonStringToDocument(webhookPayload);
		IDataUtil.put(pipelineCursor, WEBHOOK_RESPONSE, webhookIData);
	}

	@Override
	public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
		List<IData> webhooksIData = new ArrayList<>();
		ObjectMapper mapper = new ObjectMapper();
		for (Object object : objects) {
			Webhook webhook = (Webhook)object;
			String webhookPayload = mapper.writeValueAsString(webhook);
			IData webhookIData = jsonStringToDocument(webhookPayload);
			webhooksIData.add(webhookIData);
		}
		// Each element is cast to Webhook, so any other type fails with ClassCastException; an
		// empty input still writes an empty array under "response".
		IDataUtil.put(pipelineCursor, WEBHOOK_RESPONSE, webhooksIData.toArray(new IData[]{}));
	}
}
