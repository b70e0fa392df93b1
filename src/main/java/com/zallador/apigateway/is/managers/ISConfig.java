/*
 * Adapts the gateway's configuration interface to the server's Config properties and to the
 * current thread's invoke state and response.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.pg.config.IConfig;
import com.zallador.pg.rest.RestMessageContext;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.InvokeState;
import com.wm.util.Config;

public class ISConfig implements IConfig {

	public String getProperty(String value, String key) {
		return Config.getProperty(value, key);
	}

	public String getProperty(String key) {
		return Config.getProperty(key);
	}

	public boolean getBooleanProperty(String key, boolean defaultValue) {
		// Config takes the default first, so the two arguments are swapped here.
		return Config.getBooleanProperty(defaultValue, key);
	}

	public String getInvokingHostAddress() {
		// Works only while a request socket is bound to the current invoke state.
		return InvokeState.getCurrentSocket().getInetAddress().getHostAddress();
	}

	public void createInvokeState() {
		// Creates a state only when the thread has none, so an existing state is left in place.
		if (InvokeState.getCurrentState() == null) {
			InvokeState.setCurrentState(InvokeState.create());
		}
	}

	public void setResponse(RestMessageContext msgCtx, String statusCode, String statusMessage) {
		HTTPResponse response = (HTTPResponse) msgCtx.getHttpResponse();
		// The code is parsed before the null check, so a non-numeric value such as "OK" throws
		// even when there is no response; "404" becomes 404.
		int code = Integer.parseInt(statusCode);
		if (response != null) {
			response.getHeader().setResponse(code, statusMessage);
		}
	}

}
