/*
 * Publishes the gateway's JWT settings over GET. handleGetRequest loads the JWTConfiguration from
 * JsonWebTokenHelper and copies issuer, token endpoints, JWKS URIs, signing algorithms and expiry
 * into the pipeline under discovery-style keys. A ServiceException becomes a "message" pipeline
 * entry instead of propagating. The remaining HTTP methods throw UnsupportedOperationException,
 * and the class is reached only through its single eager instance.
 */
package com.zallador.apigateway.is.rest.resource.handler.jwt;

import com.zallador.apigateway.api.model.jwt.JWTConfiguration;
import com.zallador.apigateway.is.jwt.JsonWebTokenHelper;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class JWTConfigResourceHandler implements IResourceHandler {

	private static JWTConfigResourceHandler jwtConfigResourceHandler = new JWTConfigResourceHandler();

	public static JWTConfigResourceHandler getInstance() {
		return jwtConfigResourceHandler;
	}

	private JWTConfigResourceHandler() {

	}

	@Override
	public void handleGetRequest(IData request) throws Exception {
		try {
			IDataCursor pipelineCursor = request.getCursor();
			JWTConfiguration jwtConfiguration = JsonWebTokenHelper.getJWTConfiguration();
			IDataUtil.put(pipelineCursor, "issuer", jwtConfiguration.getIssuer());
			// Each list is converted to a String array sized from the list itself, so a two-entry
			// endpoint list becomes a String[2].
			IDataUtil.put(pipelineCursor, "token_endpoint",
					jwtConfiguration.getTokenEndpoint().toArray(new String[jwtConfiguration.getTokenEndpoint().size()]));
			IDataUtil.put(pipelineCursor, "jwks_uri",
					jwtConfiguration.getJwksUri().toArray(new String[jwtConfiguration.getJwksUri().size()]));
			IDataUtil.put(pipelineCursor, "jwt_token_signing_alg_values_supported",
					jwtConfiguration.getAlgorithm().toArray(new String[jwtConfiguration.getAlgorithm().size()]));
			// Expiry is written as text, for example 3600 becomes "3600", so no numeric type
			// reaches the pipeline.
			IDataUtil.put(pipelineCursor, "expiry", Long.toString(jwtConfiguration.getExpiry()));
		} catch (ServiceException e) {
			// A fresh cursor is needed because pipelineCursor is scoped to the try block; entries
			// written before the failure stay next to message, and exceptions other than
			// ServiceException still propagate.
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
