package com.zallador.pg.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding in UTF-8.
 */
public final class EncodingUtils {

    private EncodingUtils() {
    }

    /**
     * @return the text URL-encoded in UTF-8 with spaces as %20; null stays null
     */
    public static String encodeUrl(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * @return the URL-encoded UTF-8 text decoded ("+" kept as a plus sign); a value that is not
     *         valid encoding is returned as it is
     */
    public static String decodeUTF8String(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }
}
