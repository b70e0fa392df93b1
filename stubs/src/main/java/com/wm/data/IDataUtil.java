// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.data;

import java.util.Collection;

/**
 * Key-based helpers over an IDataCursor. Lookups find the first pair with the key, searching from the start;
 * put replaces the value of that pair or appends a new pair at the end. The cursor is left on the pair found.
 */
public final class IDataUtil {

    private IDataUtil() {
    }

    public static Object get(IDataCursor cursor, String key) {
        if (cursor == null) {
            return null;
        }
        return cursor.first(key) ? cursor.getValue() : null;
    }

    public static void put(IDataCursor cursor, String key, Object value) {
        if (cursor == null) {
            return;
        }
        if (cursor.first(key)) {
            cursor.setValue(value);
        } else {
            cursor.last();
            cursor.insertAfter(key, value);
        }
    }

    public static void remove(IDataCursor cursor, String key) {
        if (cursor != null && cursor.first(key)) {
            cursor.delete();
        }
    }

    /** The value as text: a String as is, a number, boolean or character by toString, anything else null. */
    public static String getString(IDataCursor cursor, String key) {
        Object v = get(cursor, key);
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof Number || v instanceof Boolean || v instanceof Character) {
            return v.toString();
        }
        return null;
    }

    /** The value at the cursor's current position as text (see {@link #getString(IDataCursor, String)}). */
    public static String getString(IDataCursor cursor) {
        Object v = cursor == null ? null : cursor.getValue();
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof Number || v instanceof Boolean || v instanceof Character) {
            return v.toString();
        }
        return null;
    }

    /** The text value, or null when it is missing or empty. */
    public static String getNonEmptyString(IDataCursor cursor, String key) {
        String s = getString(cursor, key);
        return s == null || s.isEmpty() ? null : s;
    }

    /** The value at the cursor's current position when it is an IData, else null. */
    public static IData getIData(IDataCursor cursor) {
        Object v = cursor == null ? null : cursor.getValue();
        return v instanceof IData ? (IData) v : null;
    }

    public static IData getIData(IDataCursor cursor, String key) {
        Object v = get(cursor, key);
        return v instanceof IData ? (IData) v : null;
    }

    public static IData[] getIDataArray(IDataCursor cursor, String key) {
        Object v = get(cursor, key);
        if (v instanceof IData[]) {
            return (IData[]) v;
        }
        if (v instanceof IData) {
            return new IData[] { (IData) v };
        }
        Object[] items = asArray(v);
        if (items == null) {
            return null;
        }
        IData[] out = new IData[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = items[i] instanceof IData ? (IData) items[i] : null;
        }
        return out;
    }

    public static String[] getStringArray(IDataCursor cursor, String key) {
        Object v = get(cursor, key);
        if (v instanceof String[]) {
            return (String[]) v;
        }
        if (v instanceof String) {
            return new String[] { (String) v };
        }
        Object[] items = asArray(v);
        if (items == null) {
            return null;
        }
        String[] out = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = items[i] == null || items[i] instanceof IData ? null : items[i].toString();
        }
        return out;
    }

    public static String[][] getStringTable(IDataCursor cursor, String key) {
        Object v = get(cursor, key);
        if (v instanceof String[][]) {
            return (String[][]) v;
        }
        Object[] rows = asArray(v);
        if (rows == null) {
            return null;
        }
        String[][] out = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            Object[] row = asArray(rows[i]);
            if (row != null) {
                out[i] = new String[row.length];
                for (int j = 0; j < row.length; j++) {
                    out[i][j] = row[j] == null ? null : row[j].toString();
                }
            }
        }
        return out;
    }

    public static Object[] getObjectArray(IDataCursor cursor, String key) {
        return asArray(get(cursor, key));
    }

    /** A Boolean as is, a String by Boolean.parseBoolean; false when missing. */
    public static boolean getBoolean(IDataCursor cursor, String key) {
        return getBoolean(cursor, key, false);
    }

    public static boolean getBoolean(IDataCursor cursor, String key, boolean defaultValue) {
        Object v = get(cursor, key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return Boolean.parseBoolean(((String) v).trim());
        }
        return defaultValue;
    }

    /** A number or numeric text as int; the default when missing or not a number. */
    public static int getInt(IDataCursor cursor, String key, int defaultValue) {
        Object v = get(cursor, key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static long getLong(IDataCursor cursor, String key, long defaultValue) {
        Object v = get(cursor, key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /** Puts every pair of src into dst (a key already in dst gets the new value). */
    public static void copy(IData src, IData dst) {
        merge(src, dst);
    }

    /** Puts every pair of src into dst (a key already in dst gets the new value). */
    public static void merge(IData src, IData dst) {
        if (src == null || dst == null) {
            return;
        }
        IDataCursor s = src.getCursor();
        IDataCursor d = dst.getCursor();
        while (s.next()) {
            put(d, s.getKey(), s.getValue());
        }
        s.destroy();
        d.destroy();
    }

    private static Object[] asArray(Object v) {
        if (v instanceof Object[]) {
            return (Object[]) v;
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).toArray();
        }
        return null;
    }

}
