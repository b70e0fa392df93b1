/*
 * Exposes the denial-of-service denied-IP list over REST: GET copies the list held by DoSHandler
 * into the pipeline, and DELETE removes one IP from it. POST and PUT do nothing. Both working
 * methods take the same steps in order. They attach a logging context carrying the current session
 * ID to the thread, require the resource ID "deniedIP", strip the request keys so they stay out of
 * the response, and destroy the cursor in a finally block.
 */
package com.zallador.apigateway.is.rest.resource.handler.eg;

import com.zallador.apigateway.core.context.DesignTimeContext;
import com.zallador.apigateway.core.context.DesignTimeContextFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.is.enterprisegateway.processors.DoSHandler;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

public class DeniedIPResourceHandler implements IResourceHandler {
	
	/**
	 * Path shared by the GET and DELETE swagger descriptions below.
	 */
	public static final String DENIALOFSERVICE_DENIED_IPS = "/denialofservice/deniedIP";
	public static final String GET_DENIED_IPS = "getDeniedIPs";
	public static final String DELETE_DENIED_IPS = "deleteDeniedIPs";
	public static final String DENIED_IP = "deniedIP";
	public static final String IP = "IP";
	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		// no POST requests
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		//no PUT requests
	}

	@Override
	@Path(value = DENIALOFSERVICE_DENIED_IPS, operations = {
			@ApiOperation(
					httpMethod = "GET",
					nickname = GET_DENIED_IPS,
					produces = "application/json",
					authorizations = {@Authorization(value = "Basic")},
					responses = {
						@ApiResponse(code = 200, response = String.class, responseContainer = "List"),
						@ApiResponse(code = 401)
					}
			)
	})
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor cursor = pipeline.getCursor();
		try {
		// A fresh design-time context per call tags this thread's logging with the invoking
		// session's ID before any check can fail.
		DesignTimeContext requestContext = DesignTimeContextFactory.getInstance().createContext();
		requestContext.setProperty("API-Gateway.Session.ID",
				InvokeState.getCurrentSession().getSessionID());
		LoggingContextSupplier.getInstance().setContextForCurrentThread(requestContext);
		String resourceId = IDataUtil.getString(cursor, "$resourceID");
		// A null or any other resource ID raises BadRequestException, and the finally block still
		// destroys the cursor.
		if (!DENIED_IP.equals(resourceId)) {
			throw new BadRequestException("Invalid Resource " + resourceId);
		}
		// Removed before the copy so that the response carries only the denied-list fields.
		IDataUtil.remove(cursor, "$resourceID");
		IData ipDeniedList = DoSHandler.getInstance().getIPDeniedList();
		// Copies the returned entries into the pipeline itself, so they become top-level response
		// fields.
		IDataUtil.copy(ipDeniedList, pipeline);
		} finally {
			cursor.destroy();
		}
	}

	@Override
	@Path(value = DENIALOFSERVICE_DENIED_IPS, operations = {
			@ApiOperation(
					httpMethod = "DELETE",
					nickname = DELETE_DENIED_IPS,
					authorizations = {@Authorization(value = "Basic")},
					responses = {
							@ApiResponse(code = 200, message = "Removes the Denied IPs"),
							@ApiResponse(code = 401)
					},
					params = {
							@Parameter(name = IP, required = true, paramType = "query", dataType = "string", example = "IP=127.0.0.1")
						}
			)
	})
	public int handleDeleteRequest(IData pipeline) throws Exception {
		IDataCursor cursor = pipeline.getCursor();
		try {
		DesignTimeContext requestContext = DesignTimeContextFactory.getInstance().createContext();
		requestContext.setProperty("API-Gateway.Session.ID",
				InvokeState.getCurrentSession().getSessionID());
		LoggingContextSupplier.getInstance().setContextForCurrentThread(requestContext);
		String resourceId = IDataUtil.getString(cursor, "$resourceID");
		if (!DENIED_IP.equals(resourceId)) {
			throw new BadRequestException("Invalid Resource " + resourceId);
		}
		String ip = IDataUtil.getString(cursor, IP);
		// Whitespace counts as missing: "IP=  " trims to empty and is rejected before any key is
		// removed.
		if (ip == null || "".equals(ip.trim())) {
			throw new BadRequestException("IP to be deleted is missing ");
		}
		IDataUtil.remove(cursor, "$resourceID");
		IDataUtil.remove(cursor, IP);
		// The value goes on as read; the trim above serves only the emptiness check.
		DoSHandler.getInstance().removeDeniedIPAddress(ip);
		// Returns 0 on success, while failures leave by exception.
		return 0;
		} finally {
			cursor.destroy();
		}
	}
}
