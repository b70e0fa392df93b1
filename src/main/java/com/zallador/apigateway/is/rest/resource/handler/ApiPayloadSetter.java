package com.zallador.apigateway.is.rest.resource.handler;

import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

/**
 * Writes a transformed JSON payload back for APIs. It replaces the whole pipeline with the
 * document's top-level fields on both the request and response sequences.
 */
public class ApiPayloadSetter extends DefaultPayloadSetter {
	public ApiPayloadSetter(String documentId) {
		super(documentId);
	}

	@Override
	protected void set(IData pipeline, String jsonPayload, String sequence) throws Exception {
		IData documentIData = CommonUtils.jsonStringToDocument(jsonPayload);
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance()
				.getBean("serviceManager");
		// The pipeline is cleared before the copy so that no keys from before the transformation
		// remain next to the new fields.
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		IDataUtil.copy(documentIData, pipeline);
	}
}
