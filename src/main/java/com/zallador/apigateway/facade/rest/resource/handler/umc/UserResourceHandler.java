package com.zallador.apigateway.facade.rest.resource.handler.umc;

import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.umc.AbstractUserResourceHandler;
import com.wm.data.IData;

/**
 * Rest handler for User Resource.
 */
public class UserResourceHandler extends AbstractUserResourceHandler implements IResourceHandler {

	/**
	 * Handles POST of a user.
	 */
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		// Delegates to the base class overload; the meaning of the true flag is defined there.
		super.handlePostRequest(pipeline, true);
	}

	/**
	 * Handles PUT of a user.
	 */
	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		super.handlePutRequest(pipeline, true);
	}

	/**
	 * DELETE is not supported.
	 */
	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		// Users cannot be deleted through this handler; the call always throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Handles GET of a user.
	 */
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		// Both flags passed to the base GET are true.
		super.handleGetRequest(pipeline, true, true);
	}
}
