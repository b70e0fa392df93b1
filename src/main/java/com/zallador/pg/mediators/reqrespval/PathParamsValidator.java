package com.zallador.pg.mediators.reqrespval;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.rest.RestMessageContext;

/**
 * Reads the path parameters of a REST request: the resource of the message is the template of the
 * API (e.g. "/pets/{petId}/photos/{photoId}") and the request URL gives the values.
 */
public final class PathParamsValidator {

    private static final PathParamsValidator INSTANCE = new PathParamsValidator();

    private static final Pattern PARAM = Pattern.compile("\\{([^/{}]+)\\}");

    private PathParamsValidator() {
    }

    public static PathParamsValidator getInstance() {
        return INSTANCE;
    }

    /**
     * @return the path parameter values by name; empty when the resource has no parameters or the
     *         request path does not match it
     */
    public Map<String, String> getPathParameterValuesMap(RestMessageContext msgCtx) {
        String template = msgCtx == null ? null : msgCtx.getResourcePath();
        Object match = msgCtx == null ? null : msgCtx.getProperty("client.request.url-parts");
        String actual = match instanceof ServiceFinderMatch ? ((ServiceFinderMatch) match).getResourcePath(true) : null;
        return getPathParameterValuesMap(template, actual);
    }

    /**
     * @return the values of the parameters of the template found in the path, by name
     */
    public Map<String, String> getPathParameterValuesMap(String template, String path) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (template == null || path == null || template.indexOf('{') < 0) {
            return values;
        }
        StringBuilder regex = new StringBuilder("^/?");
        java.util.List<String> names = new java.util.ArrayList<String>();
        Matcher m = PARAM.matcher(trimSlashes(template));
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(trimSlashes(template).substring(last, m.start())));
            regex.append("([^/]*)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(trimSlashes(template).substring(last))).append("/?$");
        String p = path;
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        Matcher pm = Pattern.compile(regex.toString()).matcher(trimSlashes(p));
        if (pm.matches()) {
            for (int i = 0; i < names.size(); i++) {
                values.put(names.get(i), pm.group(i + 1));
            }
        }
        return values;
    }

    private static String trimSlashes(String s) {
        String result = s;
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
