package com.zallador.apigateway.is.rest.resource.handler;

import com.wm.data.IData;

/**
 * Supplies API payloads for transformation, but only for the response side. When the named
 * document is absent, it builds the payload from the whole pipeline.
 */
public class ApiPayloadGetter extends DefaultPayloadGetter {
	public ApiPayloadGetter(String documentId) {
		super(documentId);
	}

	// request payloads are not transformed for APIs
	@Override
	public Object getPayload(IData pipeline, String sequence) throws Exception {
		// Returning null makes BaseResourceHandler skip request conversion entirely.
		if (sequence.equals("request")) {
			return null;
		}
		Object payload = super.getPayload(pipeline, sequence);
		if (payload == null) {
			payload = build(pipeline, sequence);
		}
		return payload;
	}
}
