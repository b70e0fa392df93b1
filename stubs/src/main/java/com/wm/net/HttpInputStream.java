// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.net;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The body stream of an HTTP message, with the header it came with.
 */
public class HttpInputStream extends FilterInputStream {

    private final HttpHeader header;

    public HttpInputStream(InputStream in, HttpHeader header) {
        super(in);
        this.header = header;
    }

    public HttpHeader getHeader() {
        return header;
    }
}
