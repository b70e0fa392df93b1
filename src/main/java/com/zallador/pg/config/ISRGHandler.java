package com.zallador.pg.config;

import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;

/**
 * Representation of an <code>IRGHandler</code> for IS.
 */
public class ISRGHandler implements IRGHandler {

	/**
	 * Returns null whenever the current invocation is not an RG connection.
	 */
	public String getClientHost() {
		// Check for RG connection is required to avoid possible ClassCastException
		if (InvokeState.isRGConnection()) {
			InvokeState invokeState = InvokeState.getCurrentState();
			HTTPState httpSt = (HTTPState) invokeState.getProtocolInfoIf();
			return httpSt.getClientHost();
		}
		
		return null;
	}

	public boolean isRGConnection() {
		return InvokeState.isRGConnection();
	}

	public String getRGProtocol() {
		InvokeState invokeState = InvokeState.getCurrentState();
		HTTPState httpSt = (HTTPState) invokeState.getProtocolInfoIf();
		// The sub-protocol is returned in lower case, so callers should compare it against
		// lower-case names.
		return httpSt.getRevInvSubProtocol().toLowerCase();
	}

}
