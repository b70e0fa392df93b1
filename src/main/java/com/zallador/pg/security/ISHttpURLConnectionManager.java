package com.zallador.pg.security;

import com.wm.net.NetURLConnection;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * <it>
 * This class is responsible for Managing HTTP Connection with a Endpoint.
 * This is specific to IS server and implements the {@link IHttpURLConnectionManager}
 * interface.
 * </p>
 *
 */
public class ISHttpURLConnectionManager implements IHttpURLConnectionManager {

	/* (non-Javadoc)
	 * @see com.zallador.pg.security.IHttpURLConnectionManager#getHttpURLConnection(java.net.URL)
	 */
	public HttpURLConnection getHttpURLConnection(URL url){
		// The connection is always a NetURLConnection, so closeHttpURLConnection can close it.
		HttpURLConnection httpURLConn = new NetURLConnection(url);
		return httpURLConn;
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.security.IHttpURLConnectionManager#closeHttpURLConnection(java.net.URLConnection)
	 */
	public void closeHttpURLConnection(URLConnection urlConn){
		// Connections of any other type are left as they are.
		if (urlConn instanceof NetURLConnection){
			((NetURLConnection)urlConn).close();
		}
		
	}
	
	
}
