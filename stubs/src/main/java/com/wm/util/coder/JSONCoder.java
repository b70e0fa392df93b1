// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.util.coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

/**
 * A pipeline as a JSON object: documents become objects, arrays become arrays, other values are
 * written as Jackson writes them. Reading gives documents as Values and arrays as Object[]
 * (IData[] when every element is a document).
 */
public class JSONCoder extends Coder {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public void encode(OutputStream os, Values data) throws IOException, InvalidDatatypeException {
        MAPPER.writeValue(os, toJson(data));
    }

    @Override
    public Values decode(InputStream is) throws IOException, InvalidDatatypeException {
        Object value = MAPPER.readValue(is, Object.class);
        if (value instanceof List) {
            // A JSON array at the top is the document's "$rootArray".
            Values root = new Values();
            root.put("$rootArray", fromJson(value));
            return root;
        }
        if (value != null && !(value instanceof Map)) {
            throw new InvalidDatatypeException("JSON content is not an object");
        }
        return value == null ? new Values() : (Values) fromJson(value);
    }

    private static Object toJson(Object value) {
        if (value instanceof IData) {
            Map<String, Object> map = new LinkedHashMap<>();
            IDataCursor cursor = ((IData) value).getCursor();
            while (cursor.next()) {
                map.put(cursor.getKey(), toJson(cursor.getValue()));
            }
            return map;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Object[]) value) {
                list.add(toJson(element));
            }
            return list;
        }
        return value;
    }

    private static Object fromJson(Object value) {
        if (value instanceof Map) {
            Values values = new Values();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                values.put(String.valueOf(entry.getKey()), fromJson(entry.getValue()));
            }
            return values;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            boolean allDocuments = !list.isEmpty();
            Object[] elements = new Object[list.size()];
            for (int i = 0; i < elements.length; i++) {
                elements[i] = fromJson(list.get(i));
                allDocuments &= elements[i] instanceof IData;
            }
            if (allDocuments) {
                IData[] documents = new IData[elements.length];
                System.arraycopy(elements, 0, documents, 0, elements.length);
                return documents;
            }
            return elements;
        }
        return value;
    }
}
