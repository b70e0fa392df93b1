package com.zallador.apigateway.is.rest.resource.handler;

import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

/**
 * Writes a transformed payload into a pipeline that has been cleared first. On "request" the
 * document's fields go in at the top level. On any other sequence the whole document is stored
 * under documentId.
 */
public class CommonPayloadSetter extends DefaultPayloadSetter {

	public CommonPayloadSetter(String documentId) {
		super(documentId);
	}

	@Override
	protected void set(IData pipeline, String jsonPayload, String sequence) throws Exception {
		IData documentIData = CommonUtils.jsonStringToDocument(jsonPayload);
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance()
				.getBean("serviceManager");
		serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);

		if ("request".equals(sequence)) {
			IDataUtil.copy(documentIData, pipeline);
		} else {
			IDataUtil.put(pipeline.getCursor(), this.documentId, documentIData);
		}
	}
}
