// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/** Base64 in the standard alphabet. */
public final class Base64 {

    private Base64() {
    }

    /** Encodes the bytes; lineBreaks splits the output into MIME lines of 76 characters. */
    public static byte[] encode(byte[] data, boolean lineBreaks) {
        java.util.Base64.Encoder encoder = lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
        return encoder.encode(data);
    }

    /** Decodes the text (line breaks allowed) and reads the bytes in the given character set. */
    public static String decode(String data, String charset) throws UnsupportedEncodingException {
        return new String(java.util.Base64.getMimeDecoder().decode(data), charset);
    }

    /**
     * Decodes standard or base64url text, padded or not, and reads the bytes as UTF-8; characters
     * outside the alphabet (line breaks, quotes) are skipped.
     */
    public static String decodeUTF8(String data) {
        String standard = data.replace('-', '+').replace('_', '/');
        return new String(java.util.Base64.getMimeDecoder().decode(standard), StandardCharsets.UTF_8);
    }
}
