// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;
import com.wm.util.Values;

/**
 * One request the host is serving: the connection (protocol, sub-protocol, local host and port,
 * remote address), the request and response, and the invoke state of the thread serving it.
 */
public abstract class ProtocolState implements ProtocolInfoIf {

    private final InvokeState invokeState;
    private final HTTPRequest request;
    private final HTTPResponse response;
    private final String protocol;
    private final String subProtocol;
    private final String hostAddr;
    private final int port;
    private final String remoteAddr;
    private String httpRequestUrl;
    private String httpRequestUrlQuery;

    /**
     * @param protocol    "http"
     * @param subProtocol "HTTP" or "HTTPS"
     * @param hostAddr    the local host name or address the request came in on
     * @param port        the local port
     * @param remoteAddr  the client's address
     */
    protected ProtocolState(InvokeState invokeState, HTTPRequest request, HTTPResponse response, String protocol,
            String subProtocol, String hostAddr, int port, String remoteAddr) {
        this.invokeState = invokeState;
        this.request = request;
        this.response = response;
        this.protocol = protocol;
        this.subProtocol = subProtocol;
        this.hostAddr = hostAddr;
        this.port = port;
        this.remoteAddr = remoteAddr;
        setHttpRequestUrl(request.getHeader().getRequestUrl());
        if (invokeState != null) {
            invokeState.setProtocolInfoIf(this);
        }
    }

    public InvokeState getInvokeState() {
        return invokeState;
    }

    public HTTPRequest getRequest() {
        return request;
    }

    public HTTPResponse getResponse() {
        return response;
    }

    public HttpHeader getReqHdr() {
        return request.getHeader();
    }

    public HttpHeader getRequestHeader() {
        return request.getHeader();
    }

    /** The request type of the header: an index of HttpHeader.reqStrType (0 GET, 1 PUT, 2 POST, 3 HEAD, ...). */
    public int getRequestType() {
        return request.getHeader().getRequestType();
    }

    /** The path of the request URL, with its leading "/", without the query. */
    public String getRequestUrl() {
        return "/" + httpRequestUrl;
    }

    /** The path of the request URL without its leading "/" and without the query. */
    public String getHttpRequestUrl() {
        return httpRequestUrl;
    }

    /** The query of the request URL (after "?"), or null when there is none. */
    public String getHttpRequestUrlQuery() {
        return httpRequestUrlQuery;
    }

    public String getUrlQuery() {
        return httpRequestUrlQuery;
    }

    /** Sets the request URL (path and optional "?query"). */
    public void setHttpRequestUrl(String url) {
        String value = url == null ? "" : url;
        int q = value.indexOf('?');
        httpRequestUrlQuery = q < 0 ? null : value.substring(q + 1);
        String path = q < 0 ? value : value.substring(0, q);
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        httpRequestUrl = path;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getSubProtocol() {
        return subProtocol;
    }

    public String getHostAddr() {
        return hostAddr;
    }

    public int getPort() {
        return port;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public String getRemoteHost() {
        return remoteAddr;
    }

    /** Sets a field of the response header. */
    public void setResponseFieldValue(String name, String value) {
        response.getHeader().setField(name, value);
    }

    /**
     * "transport": a document with protocol, subprotocol and "http" (method, requestUrl, requestHdrs,
     * ipInfo) as the host passes it to services.
     */
    @Override
    public Object getProtocolProperty(String name) {
        if (!"transport".equals(name)) {
            return null;
        }
        HttpHeader header = request.getHeader();
        Values headers = new Values();
        header.getFieldsMap().forEach(headers::put);
        String requestUrl = getRequestUrl() + (httpRequestUrlQuery == null ? "" : "?" + httpRequestUrlQuery);
        Values ipInfo = new Values(new Object[][] {{"remoteIp", remoteAddr}, {"localIp", hostAddr}, {"localPort", String.valueOf(port)}});
        Values http = new Values(new Object[][] {
                {"method", HttpHeader.reqStrType[header.getRequestType()]},
                {"requestUrl", requestUrl},
                {"requestHdrs", headers},
                {"ipInfo", ipInfo}});
        return new Values(new Object[][] {{"protocol", protocol}, {"subprotocol", subProtocol}, {"http", http}});
    }
}
