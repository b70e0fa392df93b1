/*
 * Exposes the configured trust store names as a read-only resource. GET clears the pipeline and
 * writes trustStoreNames, an array of documents that each hold one name. POST and PUT throw
 * MethodNotAllowedException, and DELETE does nothing but return 0.
 */
package com.zallador.apigateway.facade.rest.resource.handler.truststore;

import com.zallador.apigateway.core.manager.TrustStoreManager;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

public class TrustStoreResourceHandler implements IResourceHandler {

	private static final String TRUST_STORES = "trustStoreNames";
	private static final String NAME = "name";

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("");
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		throw new MethodNotAllowedException("");
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil
				.getInstance().getBean("serviceManager");
		// clearing the pipeline to ensure that it contains only the response
		// payload of the request.
		serviceManager.doInvoke("pub.flow",
				"clearPipeline", pipeline);
		TrustStoreManager trustStoreManager = (TrustStoreManager) BeanConfigUtil
				.getInstance().getBean("trustStoreManager");
		// returns all truststore names
		String[] trustStoreNames = trustStoreManager.listTrustStoreNames();

		// Each name is wrapped in its own document with a single name key, so two stores a and b
		// give [{name: a}, {name: b}]; a zero-length name array yields an empty array under the
		// key rather than no key.
		IData[] names = new IData[trustStoreNames.length];
		for (int i = 0; i < trustStoreNames.length; i++) {
			names[i] = IDataFactory.create();
			names[i].getCursor().insertAfter(NAME, trustStoreNames[i]);
		}

		// The response is written through a second cursor on the same pipeline; both cursors are
		// destroyed before returning.
		IDataCursor cursor = pipeline.getCursor();
		cursor.insertAfter(TRUST_STORES, names);
		cursor.destroy();
		pipelineCursor.destroy();
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}

}
