/*
 * Serves the JSON Web Key Set over GET. handleGetRequest fetches the JWKS metadata from
 * JsonWebTokenHelper and trace-logs it. It then copies the metadata's top-level members into one
 * IData, placed as the sole element of a "keys" array. A ServiceException is reported through a
 * "message" pipeline entry, and the remaining HTTP methods throw UnsupportedOperationException.
 */
package com.zallador.apigateway.is.rest.resource.handler.jwt;

import com.zallador.apigateway.is.jwt.JsonWebTokenHelper;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Map;

import net.minidev.json.JSONObject;

public final class JsonWebKeyEndpointResourceHandler implements IResourceHandler {

	/**
	 * Logger bound to this class in the gateway IS facility; here it only carries the trace output
	 * of the JWKS content.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			JsonWebKeyEndpointResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

	
	
	private static JsonWebKeyEndpointResourceHandler jsonWebKeyEndpointResourceHandler = new JsonWebKeyEndpointResourceHandler();

	public static JsonWebKeyEndpointResourceHandler getInstance() {
		return jsonWebKeyEndpointResourceHandler;
	}

	private JsonWebKeyEndpointResourceHandler() {

	}

	@Override
	public void handleGetRequest(IData request) throws Exception {
		try {
			IDataCursor pipelineCursor = request.getCursor();
			JSONObject jwksMetadata = JsonWebTokenHelper.getJWKSMetadata();
			// The message is supplied as a lambda, so the JSON text is built only if the logger
			// evaluates it.
			LOG_RES.logger().traceString(() -> "JSON webkey endpoint(JWKS) content : " + jwksMetadata.toJSONString());
			IData rsaKeydata = IDataFactory.create();
			IDataCursor rsaKeyDataCursor = rsaKeydata.getCursor();
			// Values are put unchanged, with no conversion to IData; metadata with members kty, e
			// and n yields one IData holding those three keys.
			for (Map.Entry<String, Object> entry : jwksMetadata.entrySet()) {
				IDataUtil.put(rsaKeyDataCursor, entry.getKey(), entry.getValue());
			}
			// The whole metadata always becomes exactly one key entry, however many members it
			// has.
			IData[] rsaArray = { rsaKeydata };
			IDataUtil.put(pipelineCursor, "keys", rsaArray);
		} catch (ServiceException e) {
			// A new cursor is taken since pipelineCursor is out of scope here; exceptions other
			// than ServiceException are not caught and propagate.
			IDataUtil.put(request.getCursor(), "message", e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handlePostRequest(com.wm.data.IData)
	 */
	@Override
	public void handlePostRequest(IData data) throws Exception {
		throw new UnsupportedOperationException();
		
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handlePutRequest(com.wm.data.IData)
	 */
	@Override
	public void handlePutRequest(IData data) throws Exception {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handleDeleteRequest(com.wm.data.IData)
	 */
	@Override
	public int handleDeleteRequest(IData data) throws Exception {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see com.zallador.apigateway.is.rest.resource.handler.IResourceHandler#handlePatchRequest(com.wm.data.IData)
	 */
	@Override
	public void handlePatchRequest(IData data) throws Exception {
		throw new UnsupportedOperationException();
		
	}

}
