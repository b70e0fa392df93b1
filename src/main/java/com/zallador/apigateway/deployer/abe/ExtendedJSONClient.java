package com.zallador.apigateway.deployer.abe;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.util.coder.Coder;
import com.wm.util.coder.RPCBinCoder2;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Extending the client context to add a header that changes the API call to
 * be of GET, and to use the archive coder once connected
 *
 */
public class ExtendedJSONClient extends Context {

	private String dest = null;
	private static String HTTP_OVERRIDE_HEADER = "X-HTTP-Method-Override";
	
	public ExtendedJSONClient(String destDir) {
		this.dest = destDir;
	}
	
	@Override
	protected URLConnection getURLConnection(String ifc, String svc, IData data)
			throws ServiceException, IOException {
		URLConnection urlConnection = super.getURLConnection(ifc, svc, data);
		// The server handles the request as GET while the body still carries the payload.
		urlConnection.setRequestProperty( HTTP_OVERRIDE_HEADER, "GET");

		return urlConnection;
	}
	
	@Override
	protected Coder getCoder() {
		// Until connected the standard binary coder is used; after that every request and response
		// goes through ArchiveServiceEncoder, which unzips into dest.
		if(!this.connected) {
			return new RPCBinCoder2();
		} else {
			return new ArchiveServiceEncoder(dest);
		}
	}

}
