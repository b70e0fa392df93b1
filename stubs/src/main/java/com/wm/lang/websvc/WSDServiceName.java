// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.lang.websvc;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.wm.lang.ns.NSName;

/**
 * The parts of a web service URL: "/ws/folder:descriptor[/port][?wsdl|?xsd=name...]".
 */
public class WSDServiceName {

    private static final String WS_PREFIX = "ws/";

    private final NSName wsdNSName;
    private final String portName;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public WSDServiceName(String url) {
        String path = url == null ? "" : url;
        int query = path.indexOf('?');
        if (query >= 0) {
            for (String pair : path.substring(query + 1).split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    parameters.put(key, value);
                }
            }
            path = path.substring(0, query);
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.startsWith(WS_PREFIX)) {
            path = path.substring(WS_PREFIX.length());
        }
        String[] parts = path.split("/", 2);
        String wsd = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
        this.wsdNSName = wsd.isEmpty() ? null : NSName.create(wsd);
        this.portName = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null;
    }

    public NSName getWsdNSName() {
        return wsdNSName;
    }

    /** The query parameter's value ("" when it has none), or null when absent. */
    public String getParameter(String name) {
        return parameters.get(name);
    }
}
