// Stand-in for the host server's API Gateway hook (not served by any registry): only the members this project calls.
package com.zallador.is.apigateway;

import java.io.InputStream;

import com.wm.app.b2b.server.ProtocolState;
import com.wm.net.HttpHeader;

/**
 * One request passing between the host and the gateway: the host's protocol state, the request
 * and response headers and bodies, a fault flag, and the dispatcher for internal servers.
 */
public class APIGState {

    private final ProtocolState protocolState;
    private final String reqURI;
    private final APIGReqDispatch reqDispatch;
    private HttpHeader reqHeader;
    private HttpHeader respHeader;
    private InputStream request;
    private InputStream response;
    private boolean fault;

    public APIGState(ProtocolState protocolState, String reqURI, APIGReqDispatch reqDispatch) {
        this.protocolState = protocolState;
        this.reqURI = reqURI;
        this.reqDispatch = reqDispatch;
    }

    public ProtocolState getProtocolState() {
        return protocolState;
    }

    public String getReqURI() {
        return reqURI;
    }

    public APIGReqDispatch getAPIGReqDispatchInstance() {
        return reqDispatch;
    }

    public HttpHeader getReqHeader() {
        return reqHeader;
    }

    public void setReqHeader(HttpHeader reqHeader) {
        this.reqHeader = reqHeader;
    }

    public HttpHeader getRespHeader() {
        return respHeader;
    }

    public void setRequest(InputStream request) {
        this.request = request;
    }

    public InputStream getResponse() {
        return response;
    }

    public void setFault(boolean fault) {
        this.fault = fault;
    }
}
