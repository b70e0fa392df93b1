package com.zallador.apigateway.is.rest.resource.handler;

import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

/**
 * Writes a transformed application payload into the pipeline as top-level fields. The pipeline is
 * cleared first only on the "response" sequence.
 */
public class ApplicationPayloadSetter extends DefaultPayloadSetter {
	public ApplicationPayloadSetter(String documentId) {
		super(documentId);
	}

	@Override
	protected void set(IData pipeline, String jsonPayload, String sequence) throws Exception {
		IData documentIData = CommonUtils.jsonStringToDocument(jsonPayload);

		if ("response".equals(sequence)) {
			ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance()
					.getBean("serviceManager");
			serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
		}

		// On "request" the pipeline is not cleared, so the document's fields overwrite matching
		// keys and all other keys stay as they were.
		IDataUtil.copy(documentIData, pipeline);
	}
}
