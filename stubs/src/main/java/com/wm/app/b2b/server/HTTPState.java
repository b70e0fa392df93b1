// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.security.cert.X509Certificate;

/**
 * An HTTP request the host is serving. For a request relayed by a reverse gateway it also holds the
 * original client's host, sub-protocol and certificate chain.
 */
public class HTTPState extends ProtocolState {

    private final ContentInfo contentInfo = new ContentInfo();
    private String clientHost;
    private String revInvSubProtocol;
    private X509Certificate[] certificateChain;

    public HTTPState(InvokeState invokeState, HTTPRequest request, HTTPResponse response, String subProtocol,
            String hostAddr, int port, String remoteAddr) {
        super(invokeState, request, response, "http", subProtocol, hostAddr, port, remoteAddr);
        contentInfo.setContentType(request.getHeader().getFieldValue("Content-Type"));
        this.clientHost = remoteAddr;
        this.revInvSubProtocol = subProtocol;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public String getClientHost() {
        return clientHost;
    }

    public String getRevInvSubProtocol() {
        return revInvSubProtocol;
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }
}
