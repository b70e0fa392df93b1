// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * An ordered list of key/value pairs (keys may repeat) that is also a pipeline document ({@link IData}).
 */
public class Values implements IData, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    static final class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        String key;
        Object value;

        Entry(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

    final List<Entry> entries = new ArrayList<>();

    public Values() {
    }

    /** Each row is {key, value}. */
    public Values(Object[][] pairs) {
        if (pairs != null) {
            for (Object[] pair : pairs) {
                if (pair != null && pair.length > 0) {
                    append(String.valueOf(pair[0]), pair.length > 1 ? pair[1] : null);
                }
            }
        }
    }

    /** The given document as a Values: the same object when it already is one, else a shallow copy. */
    public static Values use(IData data) {
        if (data == null) {
            return null;
        }
        if (data instanceof Values) {
            return (Values) data;
        }
        Values values = new Values();
        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            values.append(cursor.getKey(), cursor.getValue());
        }
        cursor.destroy();
        return values;
    }

    public static Values[] use(IData[] data) {
        if (data == null) {
            return null;
        }
        Values[] values = new Values[data.length];
        for (int i = 0; i < data.length; i++) {
            values[i] = use(data[i]);
        }
        return values;
    }

    public IData getIData() {
        return this;
    }

    @Override
    public IDataCursor getCursor() {
        return new ValuesCursor(this, -1);
    }

    private int indexOf(String key) {
        for (int i = 0; i < entries.size(); i++) {
            if (Objects.equals(entries.get(i).key, key)) {
                return i;
            }
        }
        return -1;
    }

    public Object get(String key) {
        int i = indexOf(key);
        return i < 0 ? null : entries.get(i).value;
    }

    public Object getValue(String key) {
        return get(key);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public Values getValues(String key) {
        Object value = get(key);
        return value instanceof IData ? use((IData) value) : null;
    }

    public IData getIData(String key) {
        Object value = get(key);
        return value instanceof IData ? (IData) value : null;
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public int getInt(String key, int defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Replaces the value of the first pair with this key, or appends a new pair. */
    public Object put(String key, Object value) {
        int i = indexOf(key);
        if (i < 0) {
            entries.add(new Entry(key, value));
            return null;
        }
        Object old = entries.get(i).value;
        entries.get(i).value = value;
        return old;
    }

    /** Puts the value under the key, replacing an existing one. */
    public void putNode(String key, Object value) {
        put(key, value);
    }

    public void setValue(String key, Object value) {
        put(key, value);
    }

    /** Appends a pair even when the key is already there. */
    public void append(String key, Object value) {
        entries.add(new Entry(key, value));
    }

    public Object remove(String key) {
        int i = indexOf(key);
        return i < 0 ? null : entries.remove(i).value;
    }

    public boolean containsKey(String key) {
        return indexOf(key) >= 0;
    }

    public int size() {
        return entries.size();
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void clear() {
        entries.clear();
    }

    public Enumeration<String> keys() {
        List<String> keys = new ArrayList<>();
        for (Entry e : entries) {
            keys.add(e.key);
        }
        return java.util.Collections.enumeration(keys);
    }

    public Enumeration<Object> elements() {
        List<Object> values = new ArrayList<>();
        for (Entry e : entries) {
            values.add(e.value);
        }
        return java.util.Collections.enumeration(values);
    }

    /** Copies every pair of the other document into this one (replacing same-named pairs). */
    public Values copyFrom(IData other) {
        if (other != null) {
            IDataCursor cursor = other.getCursor();
            while (cursor.next()) {
                put(cursor.getKey(), cursor.getValue());
            }
            cursor.destroy();
        }
        return this;
    }

    @Override
    public Values clone() {
        Values copy = new Values();
        for (Entry e : entries) {
            copy.entries.add(new Entry(e.key, e.value));
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < entries.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object v = entries.get(i).value;
            sb.append(entries.get(i).key).append('=')
                    .append(v instanceof Object[] ? java.util.Arrays.deepToString((Object[]) v) : String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    /** Cursor over the pairs; index -1 stands before the first pair. */
    static final class ValuesCursor implements IDataCursor {
        private final Values values;
        private int index;

        ValuesCursor(Values values, int index) {
            this.values = values;
            this.index = index;
        }

        private List<Entry> list() {
            return values.entries;
        }

        private boolean valid() {
            return index >= 0 && index < list().size();
        }

        @Override
        public boolean first() {
            index = list().isEmpty() ? -1 : 0;
            return index == 0;
        }

        @Override
        public boolean first(String key) {
            List<Entry> l = list();
            for (int i = 0; i < l.size(); i++) {
                if (Objects.equals(l.get(i).key, key)) {
                    index = i;
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean last() {
            index = list().size() - 1;
            return index >= 0;
        }

        @Override
        public boolean last(String key) {
            List<Entry> l = list();
            for (int i = l.size() - 1; i >= 0; i--) {
                if (Objects.equals(l.get(i).key, key)) {
                    index = i;
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean next() {
            if (index + 1 < list().size()) {
                index++;
                return true;
            }
            index = list().size();
            return false;
        }

        @Override
        public boolean next(String key) {
            List<Entry> l = list();
            for (int i = Math.max(index + 1, 0); i < l.size(); i++) {
                if (Objects.equals(l.get(i).key, key)) {
                    index = i;
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean previous() {
            int size = list().size();
            int i = index > size ? size : index;
            if (i - 1 >= 0) {
                index = i - 1;
                return true;
            }
            index = -1;
            return false;
        }

        @Override
        public boolean previous(String key) {
            List<Entry> l = list();
            for (int i = Math.min(index, l.size()) - 1; i >= 0; i--) {
                if (Objects.equals(l.get(i).key, key)) {
                    index = i;
                    return true;
                }
            }
            return false;
        }

        @Override
        public void home() {
            index = -1;
        }

        @Override
        public boolean hasMoreData() {
            return index + 1 < list().size();
        }

        @Override
        public String getKey() {
            return valid() ? list().get(index).key : null;
        }

        @Override
        public void setKey(String key) {
            if (valid()) {
                list().get(index).key = key;
            }
        }

        @Override
        public Object getValue() {
            return valid() ? list().get(index).value : null;
        }

        @Override
        public void setValue(Object value) {
            if (valid()) {
                list().get(index).value = value;
            }
        }

        /** Inserts after the current pair (at the end when the cursor has no position) and moves onto it. */
        @Override
        public void insertAfter(String key, Object value) {
            List<Entry> l = list();
            int at = valid() ? index + 1 : l.size();
            l.add(at, new Entry(key, value));
            index = at;
        }

        /** Inserts before the current pair (at the start when the cursor has no position) and moves onto it. */
        @Override
        public void insertBefore(String key, Object value) {
            List<Entry> l = list();
            int at = valid() ? index : 0;
            l.add(at, new Entry(key, value));
            index = at;
        }

        @Override
        public IData insertAfterNode(String key) {
            Values node = new Values();
            insertAfter(key, node);
            return node;
        }

        @Override
        public IData insertBeforeNode(String key) {
            Values node = new Values();
            insertBefore(key, node);
            return node;
        }

        /** Deletes the current pair; a following next() reaches the pair that came after it. */
        @Override
        public boolean delete() {
            if (!valid()) {
                return false;
            }
            list().remove(index);
            index--;
            return true;
        }

        @Override
        public IDataCursor getCursorClone() {
            return new ValuesCursor(values, index);
        }

        /** Ends the use of this cursor; the document itself stays as it is. */
        @Override
        public void destroy() {
            index = -1;
        }
    }
}
