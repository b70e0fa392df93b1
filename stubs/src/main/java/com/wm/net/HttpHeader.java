// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start line and header fields of an HTTP request or response. Fields keep their order and may repeat;
 * names match without regard to case.
 */
public class HttpHeader {

    public static final int REQUEST = 1;
    public static final int RESPONSE = 2;

    /** Method names by request type code. */
    public static final String[] reqStrType = {"GET", "PUT", "POST", "HEAD", "CONNECT", "OPTIONS", "DELETE", "TRACE", "PATCH"};

    private final int type;
    private int requestType;
    private String requestUrl;
    private int responseCode = 200;
    private String responseMessage = "OK";
    private final List<String[]> fields = new ArrayList<>();

    public HttpHeader(int type) {
        this.type = type;
    }

    public HttpHeader(int type, int requestType, String requestUrl) {
        this.type = type;
        this.requestType = requestType;
        this.requestUrl = requestUrl;
    }

    public int getRequestType() {
        return requestType;
    }

    public static int getRequestType(String method) {
        for (int i = 0; i < reqStrType.length; i++) {
            if (reqStrType[i].equalsIgnoreCase(method)) {
                return i;
            }
        }
        return -1;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void overwriteReqUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public void setRequestUrl(java.net.URL requestUrl) {
        this.requestUrl = requestUrl.toString();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponse(int code, String message) {
        this.responseCode = code;
        this.responseMessage = message;
    }

    public int getNumFields() {
        return fields.size();
    }

    public String getFieldName(int index) {
        return index >= 0 && index < fields.size() ? fields.get(index)[0] : null;
    }

    public String getFieldValue(int index) {
        return index >= 0 && index < fields.size() ? fields.get(index)[1] : null;
    }

    /** Value of the first field with this name, or null. */
    public String getFieldValue(String name) {
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(name)) {
                return field[1];
            }
        }
        return null;
    }

    /** Adds a field, keeping fields of the same name. */
    public void addField(String name, String value) {
        if (name != null) {
            fields.add(new String[] {name, value});
        }
    }

    /** Replaces every field of this name by one with the given value. */
    public void setField(String name, String value) {
        clearField(name);
        addField(name, value);
    }

    public void clearField(String name) {
        fields.removeIf(field -> field[0].equalsIgnoreCase(name));
    }

    /** The fields by name (a repeated field gives its values joined with ", "). */
    public Map<String, String> getFieldsMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (String[] field : fields) {
            map.merge(field[0], field[1] == null ? "" : field[1], (a, b) -> a + ", " + b);
        }
        return map;
    }

    public boolean isChunked() {
        String encoding = getFieldValue("Transfer-Encoding");
        return encoding != null && encoding.toLowerCase().contains("chunked");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (type == RESPONSE) {
            sb.append("HTTP/1.1 ").append(responseCode).append(' ').append(responseMessage);
        } else {
            sb.append(requestType >= 0 && requestType < reqStrType.length ? reqStrType[requestType] : "GET")
                    .append(' ').append(requestUrl).append(" HTTP/1.1");
        }
        sb.append("\r\n");
        for (String[] field : fields) {
            sb.append(field[0]).append(": ").append(field[1]).append("\r\n");
        }
        return sb.toString();
    }
}
