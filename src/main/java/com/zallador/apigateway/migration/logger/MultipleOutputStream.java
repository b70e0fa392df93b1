package com.zallador.apigateway.migration.logger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to several streams at once (e.g. the console and a log file).
 */
public class MultipleOutputStream extends OutputStream {

    private final OutputStream[] streams;

    public MultipleOutputStream(OutputStream... streams) {
        this.streams = streams;
    }

    @Override
    public void write(int b) throws IOException {
        for (OutputStream s : streams) {
            s.write(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (OutputStream s : streams) {
            s.write(b, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        for (OutputStream s : streams) {
            s.flush();
        }
    }

    /**
     * Closes the streams other than the standard output and error streams, which stay open.
     */
    @Override
    public void close() throws IOException {
        for (OutputStream s : streams) {
            if (s == System.out || s == System.err) {
                s.flush();
            } else {
                s.close();
            }
        }
    }
}
