package com.zallador.apigateway.core.transaction;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.TimeUnit;

/**
 * Converts the bounds of transaction searches to epoch milliseconds: dates and date-times (in the
 * server's time zone), numbers, and "since" durations such as "30d".
 */
public final class TransactionUtil {

    private static final DateTimeFormatter[] DATE_TIME_FORMATS = {
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
    };

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private TransactionUtil() {
    }

    /**
     * The epoch milliseconds of a bound: a number is taken as it is, a text of digits as a number,
     * and other text as a date-time ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
     * "yyyy-MM-dd HH:mm") or a date ("yyyy-MM-dd", its start of day). An absent bound gives 0.
     *
     * @throws ParseException when the text is neither
     */
    public static long convertDateToMilliSecs(Object date) throws ParseException {
        if (date == null) {
            return 0L;
        }
        if (date instanceof Number) {
            return ((Number) date).longValue();
        }
        String text = date.toString().trim();
        if (text.matches("[0-9]+")) {
            return Long.parseLong(text);
        }
        ZoneId zone = ZoneId.systemDefault();
        for (DateTimeFormatter format : DATE_TIME_FORMATS) {
            try {
                return LocalDateTime.parse(text, format).atZone(zone).toInstant().toEpochMilli();
            } catch (DateTimeParseException e) {
                // try the next format
            }
        }
        try {
            return LocalDate.parse(text, DATE_FORMAT).atStartOfDay(zone).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new ParseException(text, 0);
        }
    }

    /**
     * The epoch milliseconds of now minus the duration, e.g. "30d" is thirty days ago. The units are
     * s, m, h, d and w.
     */
    public static long convertSinceToMilliSecs(String since) {
        long amount = Long.parseLong(since.substring(0, since.length() - 1));
        long millis;
        switch (since.charAt(since.length() - 1)) {
            case 's':
                millis = TimeUnit.SECONDS.toMillis(amount);
                break;
            case 'm':
                millis = TimeUnit.MINUTES.toMillis(amount);
                break;
            case 'h':
                millis = TimeUnit.HOURS.toMillis(amount);
                break;
            case 'd':
                millis = TimeUnit.DAYS.toMillis(amount);
                break;
            case 'w':
                millis = TimeUnit.DAYS.toMillis(amount * 7);
                break;
            default:
                throw new IllegalArgumentException(since);
        }
        return System.currentTimeMillis() - millis;
    }
}
