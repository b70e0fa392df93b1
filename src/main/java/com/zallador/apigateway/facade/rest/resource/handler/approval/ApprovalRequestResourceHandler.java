/*
 * Implements the resource handler contract for approval requests. Post, put and get do nothing,
 * and delete returns status 204 without reading the pipeline.
 */
package com.zallador.apigateway.facade.rest.resource.handler.approval;

import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.wm.data.IData;

public class ApprovalRequestResourceHandler implements IResourceHandler	{

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {

	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {

	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {

	}

	/**
	 * Returns 204 whatever the pipeline holds, so callers always see success.
	 */
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 204;

	}
}
