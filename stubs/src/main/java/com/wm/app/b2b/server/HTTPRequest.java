// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.io.InputStream;

import com.wm.net.HttpHeader;

/**
 * An incoming HTTP request: its header and its body stream.
 */
public class HTTPRequest {

    private final HttpHeader header;
    private final InputStream in;

    public HTTPRequest(HttpHeader header, InputStream in) {
        this.header = header;
        this.in = in;
    }

    public HttpHeader getHeader() {
        return header;
    }

    public InputStream getInputStream() {
        return in;
    }

    /** Replaces the request URL of the header. */
    public void overwriteReqUrl(String url) {
        header.overwriteReqUrl(url);
    }
}
