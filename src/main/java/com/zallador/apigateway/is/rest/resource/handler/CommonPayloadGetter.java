package com.zallador.apigateway.is.rest.resource.handler;

import com.wm.data.IData;

/**
 * Supplies payloads for common resources on both sequences and builds from the whole pipeline when
 * the named document is absent.
 */
public class CommonPayloadGetter extends DefaultPayloadGetter {

	public CommonPayloadGetter(String documentId) {
		super(documentId);
	}

	@Override
	public Object getPayload(IData pipeline, String sequence) throws Exception {
		Object payload = super.getPayload(pipeline, sequence);
		if (payload == null) {
			payload = build(pipeline, sequence);
		}
		return payload;
	}

}
