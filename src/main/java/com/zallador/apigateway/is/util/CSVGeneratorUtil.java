package com.zallador.apigateway.is.util;

import java.util.List;

/**
 * Writes CSV lines: values separated by commas, a value holding a comma, quote or line break is
 * quoted with its quotes doubled, and each line ends with a line feed.
 */
public final class CSVGeneratorUtil {

    private static final char SEPARATOR = ',';
    private static final char QUOTE = '"';

    private CSVGeneratorUtil() {
    }

    public static void writeLine(StringBuffer buffer, List<String> values) {
        boolean first = true;
        for (String value : values) {
            if (!first) {
                buffer.append(SEPARATOR);
            }
            buffer.append(escape(value));
            first = false;
        }
        buffer.append('\n');
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        if (value.indexOf(SEPARATOR) < 0 && value.indexOf(QUOTE) < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return QUOTE + value.replace("\"", "\"\"") + QUOTE;
    }
}
