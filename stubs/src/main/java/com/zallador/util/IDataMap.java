// Stand-in for the host's IData map view (not served by any registry): only the members this project calls.
package com.zallador.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A Map view of an IData document: reads and writes go to the wrapped IData, so changes made
 * through either side are seen by the other. Typed getters convert the stored value.
 */
public class IDataMap extends AbstractMap<String, Object> {

    private final IData data;

    public IDataMap() {
        this(IDataFactory.create());
    }

    public IDataMap(IData data) {
        this.data = data == null ? IDataFactory.create() : data;
    }

    /** A new document holding the one key/value pair. */
    public IDataMap(String key, Object value) {
        this();
        put(key, value);
    }

    /** A new document holding the map's entries, in its iteration order. */
    public IDataMap(Map<String, ?> map) {
        this();
        if (map != null) {
            for (Map.Entry<String, ?> e : map.entrySet()) {
                put(e.getKey(), e.getValue());
            }
        }
    }

    public IData getIData() {
        return data;
    }

    @Override
    public Object get(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        IDataCursor c = data.getCursor();
        try {
            return IDataUtil.get(c, (String) key);
        } finally {
            c.destroy();
        }
    }

    @Override
    public boolean containsKey(Object key) {
        if (!(key instanceof String)) {
            return false;
        }
        for (Entry<String, Object> e : entries()) {
            if (e.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object put(String key, Object value) {
        IDataCursor c = data.getCursor();
        try {
            Object old = IDataUtil.get(c, key);
            IDataUtil.put(c, key, value);
            return old;
        } finally {
            c.destroy();
        }
    }

    @Override
    public Object remove(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        IDataCursor c = data.getCursor();
        try {
            Object old = IDataUtil.get(c, (String) key);
            IDataUtil.remove(c, (String) key);
            return old;
        } finally {
            c.destroy();
        }
    }

    @Override
    public void clear() {
        IDataCursor c = data.getCursor();
        try {
            while (c.first()) {
                c.delete();
            }
        } finally {
            c.destroy();
        }
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return new AbstractSet<Entry<String, Object>>() {
            @Override
            public Iterator<Entry<String, Object>> iterator() {
                final Iterator<Entry<String, Object>> it = entries().iterator();
                return new Iterator<Entry<String, Object>>() {
                    private Entry<String, Object> last;

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Entry<String, Object> next() {
                        last = it.next();
                        return last;
                    }

                    @Override
                    public void remove() {
                        if (last == null) {
                            throw new IllegalStateException();
                        }
                        IDataMap.this.remove(last.getKey());
                        last = null;
                    }
                };
            }

            @Override
            public int size() {
                return entries().size();
            }
        };
    }

    /** Snapshot of the document's key/value pairs in order. */
    private List<Entry<String, Object>> entries() {
        List<Entry<String, Object>> list = new ArrayList<>();
        IDataCursor c = data.getCursor();
        try {
            for (boolean more = c.first(); more; more = c.next()) {
                list.add(new SimpleEntry<>(c.getKey(), c.getValue()));
            }
        } finally {
            c.destroy();
        }
        return list;
    }

    /**
     * Follows the path through nested documents (IData or Map) and, for a numeric step, arrays and
     * lists; returns null when a step is missing.
     */
    public Object getNested(Object... path) {
        Object current = data;
        for (Object step : path) {
            if (current == null) {
                return null;
            }
            if (current instanceof IData) {
                current = new IDataMap((IData) current).get(String.valueOf(step));
            } else if (current instanceof Map) {
                current = ((Map<?, ?>) current).get(step);
            } else if (step instanceof Integer && current instanceof Object[]) {
                Object[] arr = (Object[]) current;
                int i = (Integer) step;
                current = i >= 0 && i < arr.length ? arr[i] : null;
            } else if (step instanceof Integer && current instanceof List) {
                List<?> l = (List<?>) current;
                int i = (Integer) step;
                current = i >= 0 && i < l.size() ? l.get(i) : null;
            } else {
                return null;
            }
        }
        return current;
    }

    public String getAsString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    /** The string value, or null when it is missing or empty. */
    public String getAsNonEmptyString(String key) {
        String s = getAsString(key);
        return s == null || s.isEmpty() ? null : s;
    }

    public String[] getAsStringArray(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof String[]) {
            return (String[]) v;
        }
        if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            String[] out = new String[a.length];
            for (int i = 0; i < a.length; i++) {
                out[i] = a[i] == null ? null : a[i].toString();
            }
            return out;
        }
        if (v instanceof List) {
            List<?> l = (List<?>) v;
            String[] out = new String[l.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = l.get(i) == null ? null : l.get(i).toString();
            }
            return out;
        }
        return new String[] { v.toString() };
    }

    public IData getAsIData(String key) {
        Object v = get(key);
        if (v instanceof IDataMap) {
            return ((IDataMap) v).getIData();
        }
        return v instanceof IData ? (IData) v : null;
    }

    public IData[] getAsIDataArray(String key) {
        Object v = get(key);
        if (v instanceof IData[]) {
            return (IData[]) v;
        }
        if (v instanceof IData) {
            return new IData[] { (IData) v };
        }
        if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            IData[] out = new IData[a.length];
            for (int i = 0; i < a.length; i++) {
                if (!(a[i] instanceof IData) && a[i] != null) {
                    throw new ClassCastException(key + " is not an IData array");
                }
                out[i] = (IData) a[i];
            }
            return out;
        }
        return null;
    }

    /** Boolean value; strings are parsed ("true" ignoring case is true); null when missing. */
    public Boolean getAsBoolean(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return Boolean.valueOf(v.toString().trim());
    }

    public Integer getAsInteger(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return Integer.valueOf(v.toString().trim());
    }

    public Long getAsLong(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return Long.valueOf(v.toString().trim());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Entry<String, Object> e : entries()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            Object v = e.getValue();
            sb.append(e.getKey()).append('=').append(v instanceof IData ? new IDataMap((IData) v) : v);
        }
        return sb.append('}').toString();
    }

}
