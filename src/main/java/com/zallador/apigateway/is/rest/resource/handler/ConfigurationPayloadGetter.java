package com.zallador.apigateway.is.rest.resource.handler;

import com.wm.data.IData;
import com.wm.data.IDataUtil;

/**
 * Supplies configuration payloads and adds the "$resourceID" pipeline value to the extra values
 * under the "id" key. This happens only for a single payload, so arrays and null results get no
 * id.
 */
public class ConfigurationPayloadGetter extends DefaultPayloadGetter {
	public ConfigurationPayloadGetter(String documentId) {
		super(documentId);
	}

	@Override
	public Object getPayload(IData pipeline, String sequence) throws Exception {
		Object payload = super.getPayload(pipeline, sequence);
		if (payload == null) {
			payload = build(pipeline, sequence);
		}
		if (payload instanceof BaseResourceHandler.TransformationInputPayload) {
			BaseResourceHandler.TransformationInputPayload inputPayload = (BaseResourceHandler.TransformationInputPayload) payload;
			String id = IDataUtil.getString(pipeline.getCursor(), "$resourceID");
			// The id is put even if it is null. The put works because the Builder always supplies
			// a mutable map.
			inputPayload.getOtherValues().put("id", id);
		}
		return payload;
	}
}
