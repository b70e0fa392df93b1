/*
 * Gateway API variant for WebSocket APIs that adds no behavior of its own. The operation check,
 * both model conversions and both mocked-response hooks are empty or return the instance as is.
 * Cloning is a Jackson JSON round trip, and each nested operation class just forwards to its base
 * operation.
 */
package com.zallador.apigateway.core.api.apis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.api.operations.BaseAPIOperations;
import com.zallador.apigateway.core.importer.ImporterContext;

import java.io.IOException;

public class WebsocketGatewayAPI extends BaseGatewayAPI<WebsocketGatewayAPI> {
	
	/**
	 * Accepts every API without checking operations, unlike the SOAP variant, which throws when no
	 * operation is enabled.
	 */
	@Override
	public void checkIfOperationExists() throws Exception {}

	/**
	 * Deep copy through JSON serialization; state Jackson does not write and read back is not
	 * copied.
	 */
	@Override
	public WebsocketGatewayAPI cloneAPI() throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		String apiString = mapper.writeValueAsString(this);
		return mapper.readValue(apiString, WebsocketGatewayAPI.class);
	}
	
	@Override
	public WebsocketGatewayAPI createNewVersion(ImporterContext context) throws Exception {
		return super.createNewVersion(context);
	}
	
	@Override
	public void convertToNewModel() {}
	
	/**
	 * No conversion: returns the same instance unchanged.
	 */
	@Override
	public WebsocketGatewayAPI convertToOldModel() { return this; }
	
	/**
	 * Generates no default mocked responses for this API type.
	 */
	@Override
	public void generateDefaultMockedResponses() throws Exception {}
	
	@Override
	public void retainDefaultMockedResponses(WebsocketGatewayAPI oldApi) throws Exception {}
	
	/*
	 * WebsocketAPI Operation Related Code
	 * APICreator
	 * APIUpdator
	 * APIDeletor
	 * APIActivator
	 * APIDeactivator
	 */
	
	public static class WebsocketAPICreator extends BaseAPIOperations.BaseAPICreator<WebsocketGatewayAPI>{
		
		@Override
		public WebsocketGatewayAPI execute(ImporterContext context) throws Exception {return super.execute(context);}
	}
	
	public static class WebsocketAPIUpdator extends BaseAPIOperations.BaseAPIUpdator<WebsocketGatewayAPI>{

		public WebsocketAPIUpdator(WebsocketGatewayAPI api) { super(api); }

		@Override
		public WebsocketGatewayAPI execute(ImporterContext context) throws Exception { return super.execute(context);}
	}
	
	public static class WebsocketAPIDeletor extends BaseAPIOperations.BaseAPIDeletor<WebsocketGatewayAPI>{
		public WebsocketAPIDeletor(WebsocketGatewayAPI api) { super(api); }
		@Override
		public WebsocketGatewayAPI execute(ImporterContext context) throws Exception { return super.execute(context);}
	}
	
	public static class WebsocketAPIActivator extends BaseAPIOperations.BaseAPIActivator<WebsocketGatewayAPI>{
		public WebsocketAPIActivator(WebsocketGatewayAPI api) { super(api); }
		@Override
		public WebsocketGatewayAPI execute(ImporterContext context) throws Exception { return super.execute(context); }
	}
	
	public static class WebsocketAPIDeactivator extends BaseAPIOperations.BaseAPIDeactivator<WebsocketGatewayAPI>{
		public WebsocketAPIDeactivator(WebsocketGatewayAPI api) { super(api); }
		@Override
		public WebsocketGatewayAPI execute(ImporterContext context) throws Exception { return super.execute(context);}
	}
	
}
