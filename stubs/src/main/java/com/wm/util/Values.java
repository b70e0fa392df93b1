// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * The host's in-memory IData: an ordered list of key/value pairs. Keys may repeat; lookups by key take the first.
 */
public class Values implements IData, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> keys = new ArrayList<>();
    private final List<Object> vals = new ArrayList<>();

    public Values() {
    }

    /** Builds from {key, value} rows, in order. */
    public Values(Object[][] pairs) {
        if (pairs != null) {
            for (Object[] pair : pairs) {
                if (pair != null && pair.length > 0) {
                    keys.add(pair[0] == null ? null : pair[0].toString());
                    vals.add(pair.length > 1 ? pair[1] : null);
                }
            }
        }
    }

    /** The IData as a Values: the same object when it already is one, else a shallow copy of its pairs. */
    public static Values use(IData data) {
        if (data == null) {
            return null;
        }
        if (data instanceof Values) {
            return (Values) data;
        }
        Values v = new Values();
        IDataCursor c = data.getCursor();
        while (c.next()) {
            v.keys.add(c.getKey());
            v.vals.add(c.getValue());
        }
        c.destroy();
        return v;
    }

    @Override
    public IDataCursor getCursor() {
        return new Cursor();
    }

    public Object get(String key) {
        int i = keys.indexOf(key);
        return i < 0 ? null : vals.get(i);
    }

    public Object getValue(String key) {
        return get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    /** Replaces the value of the first pair with this key, or appends a new pair. */
    public void put(String key, Object value) {
        int i = keys.indexOf(key);
        if (i < 0) {
            keys.add(key);
            vals.add(value);
        } else {
            vals.set(i, value);
        }
    }

    /** Same as {@link #put}: sets the value of the first pair with this key, or appends a pair. */
    public void putNode(String key, Object value) {
        put(key, value);
    }

    /** This Values seen as an IData. */
    public IData getIData() {
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object v = vals.get(i);
            sb.append(keys.get(i)).append('=').append(v instanceof Object[] ? Arrays.deepToString((Object[]) v) : v);
        }
        return sb.append('}').toString();
    }

    private final class Cursor implements IDataCursor {

        /** Index of the current pair; -1 stands before the first. */
        private int pos = -1;

        private boolean valid() {
            return pos >= 0 && pos < keys.size();
        }

        @Override
        public void home() {
            pos = -1;
        }

        @Override
        public boolean first() {
            pos = keys.isEmpty() ? -1 : 0;
            return pos == 0;
        }

        @Override
        public boolean first(String key) {
            int i = keys.indexOf(key);
            if (i >= 0) {
                pos = i;
                return true;
            }
            return false;
        }

        @Override
        public boolean next() {
            if (pos + 1 < keys.size()) {
                pos++;
                return true;
            }
            return false;
        }

        @Override
        public boolean last() {
            pos = keys.size() - 1;
            return pos >= 0;
        }

        @Override
        public boolean previous() {
            if (pos > keys.size()) {
                pos = keys.size();
            }
            if (pos - 1 >= 0) {
                pos--;
                return true;
            }
            pos = -1;
            return false;
        }

        @Override
        public boolean hasMoreData() {
            return pos + 1 < keys.size();
        }

        @Override
        public String getKey() {
            return valid() ? keys.get(pos) : null;
        }

        @Override
        public Object getValue() {
            return valid() ? vals.get(pos) : null;
        }

        @Override
        public void setValue(Object value) {
            if (valid()) {
                vals.set(pos, value);
            }
        }

        @Override
        public void insertAfter(String key, Object value) {
            int at = Math.min(pos + 1, keys.size());
            keys.add(at, key);
            vals.add(at, value);
            pos = at;
        }

        @Override
        public void insertBefore(String key, Object value) {
            int at = Math.max(0, Math.min(pos, keys.size()));
            keys.add(at, key);
            vals.add(at, value);
            pos = at;
        }

        @Override
        public boolean delete() {
            if (!valid()) {
                return false;
            }
            keys.remove(pos);
            vals.remove(pos);
            pos--;
            return true;
        }

        @Override
        public void destroy() {
            pos = -1;
        }
    }
}
