/*
 * Combines the inherited APIManager behaviour with websocket operations; each
 * getAPIOperationsManager call builds a new, stateless WebsocketAPIOperationsManager rather than
 * reusing one.
 */
package com.zallador.apigateway.core.api.managers;

import com.zallador.apigateway.core.api.IBaseAPIManager;
import com.zallador.apigateway.core.api.apis.WebsocketGatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;

public class WebsocketAPIManager extends APIManager implements IBaseAPIManager<WebsocketGatewayAPI, WebsocketAPIOperationsManager>{

	@Override
	public WebsocketAPIOperationsManager getAPIOperationsManager(){
		return new WebsocketAPIOperationsManager();
	}

}
