/*
 * Static helpers that split a URL path into its non-empty segments, decode percent escapes into
 * UTF-8 text, and rebuild a slash-prefixed path from a tail of segments. The resource and service
 * finders call segments first. They call decode on a segment only when a lookup with the raw
 * segment misses. They use join to turn matched or leftover segments back into paths.
 */
package com.zallador.pg.dispatch;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits URL paths into segments and decodes percent escapes.
 */
final class PathUtil {

    private PathUtil() {
    }

    /**
     * The non-empty segments of the path, in order.
     */
    static List<String> segments(String path) {
        List<String> result = new ArrayList<>();
        if (path == null) {
            return result;
        }
        // String.split leaves an empty first element for a leading slash and empty elements
        // between doubled slashes, so empties are dropped here; "/a//b/" gives [a, b].
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return result;
    }

    /**
     * Decodes %XX escapes as UTF-8; a malformed escape is kept as it is.
     */
    static String decode(String segment) {
        if (segment == null || segment.indexOf('%') < 0) {
            return segment;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < segment.length()) {
            char c = segment.charAt(i);
            // An escape needs two hex digits after '%', so "%4" at the end or "%zz" is written out
            // as plain characters.
            if (c == '%' && i + 2 < segment.length() && isHex(segment.charAt(i + 1)) && isHex(segment.charAt(i + 2))) {
                out.write(Integer.parseInt(segment.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                // Other characters are re-encoded as UTF-8 bytes so they share one byte stream
                // with decoded escapes; a surrogate pair counts as one code point and advances i
                // by two.
                int cp = segment.codePointAt(i);
                byte[] bytes = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
                i += Character.charCount(cp);
            }
        }
        // Escape bytes that form no valid UTF-8 sequence become replacement characters when the
        // bytes are turned back into a String.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /**
     * Each segment from index from on gets a leading slash, so ["a","b"] from 1 gives "/b"; from
     * at or past the end gives an empty string.
     */
    static String join(List<String> segments, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < segments.size(); i++) {
            sb.append('/').append(segments.get(i));
        }
        return sb.toString();
    }
}
