// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.soap.encoding;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes and reads xsd:dateTime values (ISO 8601, UTC, with milliseconds).
 */
public class ISO8601DateTimeCoder {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** @return the date as yyyy-MM-ddTHH:mm:ss.SSSZ in UTC; null for null */
    public String encode(Date date) {
        return date == null ? null : format().format(date);
    }
}
