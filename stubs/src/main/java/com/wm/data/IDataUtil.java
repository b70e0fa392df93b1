// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;


/**
 * Helpers that read and write the pairs of a pipeline document through a cursor.
 */
public class IDataUtil {

    /** Value of the first pair with this key, or null. */
    public static Object get(IDataCursor cursor, String key) {
        if (cursor == null || key == null) {
            return null;
        }
        return cursor.first(key) ? cursor.getValue() : null;
    }

    public static Object get(IData data, String key) {
        return data == null ? null : get(data.getCursor(), key);
    }

    /** Replaces the value of the first pair with this key, or appends a new pair at the end. */
    public static void put(IDataCursor cursor, String key, Object value) {
        if (cursor == null || key == null) {
            return;
        }
        if (cursor.first(key)) {
            cursor.setValue(value);
        } else {
            cursor.last();
            cursor.insertAfter(key, value);
        }
    }

    public static void put(IData data, String key, Object value) {
        if (data != null) {
            put(data.getCursor(), key, value);
        }
    }

    /** Removes the first pair with this key. */
    public static void remove(IDataCursor cursor, String key) {
        if (cursor != null && key != null && cursor.first(key)) {
            cursor.delete();
        }
    }

    public static String getString(IDataCursor cursor, String key) {
        return asString(get(cursor, key));
    }

    public static String getString(IData data, String key) {
        return asString(get(data, key));
    }

    /** The value at the cursor's current position, as a string. */
    public static String getString(IDataCursor cursor) {
        return cursor == null ? null : asString(cursor.getValue());
    }

    /** The string, or null when it is missing or empty. */
    public static String getNonEmptyString(IDataCursor cursor, String key) {
        String value = getString(cursor, key);
        return value == null || value.trim().isEmpty() ? null : value;
    }

    public static IData getIData(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return value instanceof IData ? (IData) value : null;
    }

    /** The value at the cursor's current position when it is an IData, else null. */
    public static IData getIData(IDataCursor cursor) {
        Object value = cursor == null ? null : cursor.getValue();
        return value instanceof IData ? (IData) value : null;
    }

    public static IData getIData(IData data, String key) {
        return data == null ? null : getIData(data.getCursor(), key);
    }

    public static IData[] getIDataArray(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        if (value == null || value instanceof IData[]) {
            return (IData[]) value;
        }
        if (value instanceof IData) {
            return new IData[] {(IData) value};
        }
        Object[] items = asArray(value);
        if (items == null) {
            return null;
        }
        List<IData> result = new ArrayList<>();
        for (Object item : items) {
            if (item == null || item instanceof IData) {
                result.add((IData) item);
            }
        }
        return result.toArray(new IData[0]);
    }

    public static String[] getStringArray(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        if (value == null || value instanceof String[]) {
            return (String[]) value;
        }
        Object[] items = asArray(value);
        if (items == null) {
            String single = asString(value);
            return single == null ? null : new String[] {single};
        }
        String[] result = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = asString(items[i]);
        }
        return result;
    }

    public static String[][] getStringTable(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        if (value == null || value instanceof String[][]) {
            return (String[][]) value;
        }
        Object[] rows = asArray(value);
        if (rows == null) {
            return null;
        }
        String[][] table = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            Object[] cells = asArray(rows[i]);
            if (cells != null) {
                table[i] = new String[cells.length];
                for (int j = 0; j < cells.length; j++) {
                    table[i][j] = asString(cells[j]);
                }
            }
        }
        return table;
    }

    public static Object[] getObjectArray(IDataCursor cursor, String key) {
        return asArray(get(cursor, key));
    }

    public static boolean getBoolean(IDataCursor cursor, String key) {
        return getBoolean(cursor, key, false);
    }

    public static boolean getBoolean(IDataCursor cursor, String key, boolean defaultValue) {
        Object value = get(cursor, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = asString(value);
        return text == null || text.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(text.trim());
    }

    public static int getInt(IDataCursor cursor, String key, int defaultValue) {
        Object value = get(cursor, key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            String text = asString(value);
            return text == null ? defaultValue : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLong(IDataCursor cursor, String key, long defaultValue) {
        Object value = get(cursor, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            String text = asString(value);
            return text == null ? defaultValue : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Puts every pair of src into dest, replacing pairs of dest with the same key. */
    public static void copy(IData src, IData dest) {
        if (src == null || dest == null || src == dest) {
            return;
        }
        IDataCursor from = src.getCursor();
        IDataCursor to = dest.getCursor();
        while (from.next()) {
            put(to, from.getKey(), from.getValue());
        }
        from.destroy();
        to.destroy();
    }

    /** Merges the pairs of src into dest (same as {@link #copy}). */
    public static void merge(IData src, IData dest) {
        copy(src, dest);
    }

    /** Appends every pair of src to dest, keeping repeated keys. */
    public static void append(IData src, IData dest) {
        if (src == null || dest == null) {
            return;
        }
        IDataCursor from = src.getCursor();
        IDataCursor to = dest.getCursor();
        to.last();
        while (from.next()) {
            to.insertAfter(from.getKey(), from.getValue());
        }
        from.destroy();
        to.destroy();
    }

    /** A copy of the document; nested documents and arrays are copied too. */
    public static IData deepClone(IData data) {
        if (data == null) {
            return null;
        }
        IData copy = IDataFactory.create();
        IDataCursor from = data.getCursor();
        IDataCursor to = copy.getCursor();
        while (from.next()) {
            to.insertAfter(from.getKey(), cloneValue(from.getValue()));
        }
        from.destroy();
        to.destroy();
        return copy;
    }

    /** A copy of the top level of the document. */
    public static IData clone(IData data) {
        if (data == null) {
            return null;
        }
        IData copy = IDataFactory.create();
        append(data, copy);
        return copy;
    }

    private static Object cloneValue(Object value) {
        if (value instanceof IData) {
            return deepClone((IData) value);
        }
        if (value instanceof Object[]) {
            Object[] items = ((Object[]) value).clone();
            for (int i = 0; i < items.length; i++) {
                items[i] = cloneValue(items[i]);
            }
            return items;
        }
        return value;
    }

    private static String asString(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof IData || value instanceof Object[] || value instanceof Collection) {
            return null;
        }
        return value.toString();
    }

    private static Object[] asArray(Object value) {
        if (value instanceof Object[]) {
            return (Object[]) value;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).toArray();
        }
        return null;
    }

}
