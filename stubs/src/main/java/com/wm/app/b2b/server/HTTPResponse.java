// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.io.IOException;
import java.io.OutputStream;

import com.wm.net.HttpHeader;
import com.wm.net.HttpOutputStream;

/**
 * The HTTP response of a request: its header and body stream (the header goes out before the first
 * body byte).
 */
public class HTTPResponse {

    private final HttpOutputStream out;

    public HTTPResponse(HttpOutputStream out) {
        this.out = out;
    }

    public HttpHeader getHeader() {
        return out.getHeader();
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void write(byte[] body) throws IOException {
        if (body != null) {
            out.write(body);
        }
        out.flush();
    }
}
