// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The body stream of an HTTP message; the header is written once, before the first body byte.
 */
public class HttpOutputStream extends FilterOutputStream {

    private final HttpHeader header;
    private boolean headerWritten;

    public HttpOutputStream(OutputStream out, HttpHeader header) {
        super(out);
        this.header = header;
    }

    public HttpHeader getHeader() {
        return header;
    }

    private void writeHeader() throws IOException {
        if (!headerWritten) {
            headerWritten = true;
            if (header != null) {
                out.write((header.toString() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
        }
    }

    @Override
    public void write(int b) throws IOException {
        writeHeader();
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        writeHeader();
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        writeHeader();
        out.flush();
    }
}
