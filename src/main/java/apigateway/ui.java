/*
 * Writes the protocol, host, port and context of the gateway web UI into the pipeline, using the
 * server's port registry.
 */
package apigateway;

import com.zallador.apigateway.is.ui.SameHostPortRegistry;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

// -----( CLASS: apigateway.ui

public final class ui
{
	// ---( service methods )---
	
	public static final void loadWebAppDetails (IData pipeline) throws ServiceException
	{
		// --- <<IS-START(loadWebAppDetails)>> ---
		int http = -1;
		int https = -1;
		String address = "";
		// If the registry cannot be created, the defaults stay: both ports -1 and an empty
		// address, giving http, localhost and no port.
		try {
			SameHostPortRegistry ports = SameHostPortRegistry.getInstance();
			http = ports.getWebHttpPort();
			https = ports.getWebHttpsPort();
			address = ports.getISDefaultIPAddress();
		} catch (InstantiationException e) {
			// no connector settings in this install
		}
		// HTTPS is chosen only when no HTTP port is set and an HTTPS port is, for example http -1
		// and https 9073 gives https.
		boolean secure = http <= 0 && https > 0;
		IDataCursor cursor = pipeline.getCursor();
		IDataUtil.put(cursor, "protocol", secure ? "https" : "http");
		IDataUtil.put(cursor, "host", address.isEmpty() ? "localhost" : address);
		// No port key is written when neither port is positive.
		if (secure || http > 0) {
			IDataUtil.put(cursor, "port", String.valueOf(secure ? https : http));
		}
		IDataUtil.put(cursor, "context", "apigatewayui");
		cursor.destroy();
		// --- <<IS-END>> ---
	}
}
