package com.zallador.pg.security;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens and closes HTTP connections through the hosting server's connection support.
 */
public interface IHttpURLConnectionManager {

    HttpURLConnection getHttpURLConnection(URL url);

    void closeHttpURLConnection(URLConnection urlConn);
}
