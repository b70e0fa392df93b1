package com.zallador.pg.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Null-or-empty checks for strings, collections, maps and arrays, and a few conversions.
 */
public final class CollectionUtils {

    public static final String UDDI_PREFIX = "uddi:";

    private CollectionUtils() {
    }

    public static boolean eitherNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean eitherNullOrEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean eitherNullOrEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean eitherNullOrEmpty(Object[] value) {
        return value == null || value.length == 0;
    }

    public static boolean neitherNullNorEmpty(String value) {
        return !eitherNullOrEmpty(value);
    }

    public static boolean neitherNullNorEmpty(Collection<?> value) {
        return !eitherNullOrEmpty(value);
    }

    public static boolean neitherNullNorEmpty(Map<?, ?> value) {
        return !eitherNullOrEmpty(value);
    }

    public static boolean neitherNullNorEmpty(Object[] value) {
        return !eitherNullOrEmpty(value);
    }

    public static boolean neitherNullNorEmpty(byte[] value) {
        return value != null && value.length > 0;
    }

    public static boolean isEmpty(String value) {
        return eitherNullOrEmpty(value);
    }

    public static boolean isEmpty(Collection<?> value) {
        return eitherNullOrEmpty(value);
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return eitherNullOrEmpty(value);
    }

    public static boolean isEmpty(Object[] value) {
        return eitherNullOrEmpty(value);
    }

    /**
     * @return true when the string is null, empty or only white space
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * @return the key without its leading "uddi:" (any case); null stays null
     */
    public static String removeUddiPrefix(String key) {
        if (key != null && key.regionMatches(true, 0, UDDI_PREFIX, 0, UDDI_PREFIX.length())) {
            return key.substring(UDDI_PREFIX.length());
        }
        return key;
    }

    /**
     * @return the elements as strings (String.valueOf each); null gives an empty array
     */
    public static String[] getAsStringArray(Collection<?> values) {
        if (values == null) {
            return new String[0];
        }
        String[] result = new String[values.size()];
        int i = 0;
        for (Object value : values) {
            result[i++] = value == null ? null : String.valueOf(value);
        }
        return result;
    }

    /**
     * @return a one element array holding the value, or an empty array for null
     */
    public static String[] getAsStringArray(String value) {
        return value == null ? new String[0] : new String[] { value };
    }

    /**
     * @return the elements joined with the separator; null gives an empty string
     */
    public static String getCollectionAsString(Collection<?> values, String separator) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object value : values) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(value);
            first = false;
        }
        return sb.toString();
    }
}
