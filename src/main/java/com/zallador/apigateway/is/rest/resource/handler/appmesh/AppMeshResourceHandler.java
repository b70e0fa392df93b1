/*
 * Routes AppMesh REST requests to a sub-handler chosen from "$resourceID". "config" in any letter
 * case goes to the configuration handler, and any other non-null value goes to the service
 * handler. When the value is missing, nothing is called. Every verb first checks that AppMesh is
 * licensed and throws NotFoundException if it is not.
 */
package com.zallador.apigateway.is.rest.resource.handler.appmesh;

import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.license.LicenseUtils;
import com.zallador.pg.exceptions.NotFoundException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class AppMeshResourceHandler implements IResourceHandler {

	public static final String BEAN_NAME = "appMeshResourceHandler";
	private static String config = "config";

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		AppMeshSubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
		if (subResourceHandler != null) {
			subResourceHandler.handlePostRequest(pipeline, null);
		}
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		AppMeshSubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
		if (subResourceHandler != null) {
			subResourceHandler.handlePutRequest(pipeline, null);
		}
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		AppMeshSubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
		if (subResourceHandler != null) {
			subResourceHandler.handleGetRequest(pipeline, null);
		}
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		AppMeshSubResourceHandler subResourceHandler = getSubResourceHandler(pipeline);
		if (subResourceHandler != null) {
			subResourceHandler.handleDeleteRequest(pipeline, null);
		}
		// 204 is returned even when no sub-handler matched and nothing was deleted.
		return 204;
	}

	private AppMeshSubResourceHandler getSubResourceHandler(IData pipeline) {
		validateAppmeshLicense();
		IDataCursor pipelineCursor = pipeline.getCursor();
		String path = IDataUtil.getString(pipelineCursor, "$resourceID");
		// A missing resource id yields null, which each verb treats as nothing to do rather than
		// as an error.
		if (path == null) {
			return null;
		}
		if (config.equalsIgnoreCase(path)) {
			return AppMeshConfigResourceHandler.getInstance();
		}
		return AppMeshServiceResourceHandler.getInstance();
	}

	/**
	 * The license check runs before the pipeline is read, so an unlicensed request fails the same
	 * way whatever its path.
	 */
	static void validateAppmeshLicense() {
		if (!LicenseUtils.isAppmeshEnabled()) {
			throw new NotFoundException("AppMesh is not enabled");
		}
	}
}
