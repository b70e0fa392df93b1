/*
 * Issues a JSON Web Token over GET, but only to an authenticated caller. handleGetRequest checks
 * the invoking user. For the unauthenticated "Default" user, it sets a WWW-Authenticate header
 * through setResponseHeader and then throws AccessException. For any other user, it reads app_id
 * from the pipeline and writes the generated token back under "jwt". The class has one eagerly
 * created instance reached through getInstance, and every other HTTP method throws
 * UnsupportedOperationException.
 */
package com.zallador.apigateway.is.rest.resource.handler.jwt;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.is.jwt.JsonWebTokenHelper;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.pg.utils.HttpUtils;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Collections;

public final class GetJsonWebTokenResourceHandler implements IResourceHandler {

	/**
	 * Created when the class loads; the private constructor keeps this the only instance handed
	 * out by getInstance.
	 */
	private static GetJsonWebTokenResourceHandler getJsonWebTokenResourceHandler = new GetJsonWebTokenResourceHandler();

	public static GetJsonWebTokenResourceHandler getInstance() {
		return getJsonWebTokenResourceHandler;
	}

	private GetJsonWebTokenResourceHandler() {

	}

	@Override
	public void handleGetRequest(IData request) throws Exception {
		IDataCursor pipelineCursor = request.getCursor();
		String userName = InvokeState.getCurrentUser().getName();
		if (userName.equalsIgnoreCase("Default")) {
			// the caller has not authenticated, ask for basic authentication
			setResponseHeader("WWW-Authenticate", HttpUtils.buildAuthenticateRealm(
					Collections.singletonList(IdentifierType.httpBasicAuth)));
			// The header must be set before this throw, because the exception ends the handler;
			// the challenge offers only HTTP basic authentication.
			throw new AccessException("Access denied");
		}
		// app_id is taken as found in the pipeline, null if absent, and passed straight to the
		// token helper without checks.
		String appId = IDataUtil.getString(pipelineCursor, "app_id");
		String token = JsonWebTokenHelper.generateJWT(appId);
		IDataUtil.put(pipelineCursor, "jwt", token);
	}
	
	private  void setResponseHeader( String key, String value ) throws Exception {
		InvokeState	state = InvokeState.getCurrentState();
		// The protocol info is cast to ProtocolState to reach the response headers, so the current
		// invocation must carry that protocol state.
		ProtocolState protocolState = ( ProtocolState )state.getProtocolInfoIf();
		protocolState.setResponseFieldValue( key, value );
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
