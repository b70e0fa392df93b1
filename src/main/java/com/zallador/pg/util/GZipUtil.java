/*
 * Compresses a byte array into gzip data and expands it back, wholly in memory through byte-array
 * streams.
 */
package com.zallador.pg.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses and expands message bodies in the gzip format.
 */
public final class GZipUtil {

    private GZipUtil() {
    }

    /**
     * A null input is written as nothing, so it still yields a complete gzip stream of an empty
     * payload.
     */
    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            if (data != null) {
                out.write(data);
            }
        }
        // Read only after the try block has closed the stream, because closing writes the last
        // compressed block and the trailer.
        return bytes.toByteArray();
    }

    public static byte[] gunzip(byte[] data) throws IOException {
        // Null or empty input returns an empty array instead of failing the way other non-gzip
        // data does.
        if (data == null || data.length == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
        }
        return bytes.toByteArray();
    }
}
