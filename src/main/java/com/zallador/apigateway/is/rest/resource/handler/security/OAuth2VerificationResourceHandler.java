/*
 * Checks the OAuth2 settings stored under an alias given as $resourceID. The GET handler clears
 * the pipeline and asks the oAuth2Manager bean to verify that alias. It then serializes the
 * VerificationResult to JSON with Jackson, converts the JSON back into an IData document and puts
 * it under the key result.
 */
package com.zallador.apigateway.is.rest.resource.handler.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.consumers.oauth2.VerificationResult;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class OAuth2VerificationResourceHandler implements IResourceHandler{
	
   /**
    * A shared instance that turns the JSON text into an IData document.
    */
   private static APIGatewayServiceResponseUtils responseUtils = APIGatewayServiceResponseUtils.getInstance();

	@Override
	public void handlePostRequest(IData pipeline) throws Exception {
		
	}

	@Override
	public void handlePutRequest(IData pipeline) throws Exception {
		
		
	}

	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
		IDataCursor cursor = pipeline.getCursor();
		try {
		// getNonEmptyString treats a missing id and an empty one alike. In either case the method
		// returns without changing the pipeline, and the finally still closes the cursor.
		String aliasName = IDataUtil.getNonEmptyString(cursor, "$resourceID");
		
		if(aliasName == null){
			return;
		}
		
		// Clearing first leaves result as the only entry in the response. The same cursor is used
		// for the put afterwards.
		Service.doInvoke("pub.flow", "clearPipeline", pipeline);
		
		IOAuth2Manager oAuth2Manager = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
		VerificationResult result = oAuth2Manager.verifyOAuth2Settings(aliasName);
		
		// The JSON round trip turns the result's bean properties into a nested document. A new
		// ObjectMapper is built on each request.
		ObjectMapper mapper = new ObjectMapper();
		String resultPayload = mapper.writeValueAsString(result);
		IData resultData = responseUtils.jsonStringToDocument(resultPayload);
		IDataUtil.put(cursor, "result", resultData);
		} finally {
			// Runs on the early return and on any failure during verification or serialization.
			cursor.destroy();
		}
	
	}

	@Override
	public int handleDeleteRequest(IData pipeline) throws Exception {
		return 0;
	}

}
