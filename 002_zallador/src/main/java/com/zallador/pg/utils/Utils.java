package com.zallador.pg.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

/**
 * Runtime helpers: configuration properties, password handles, host name and path slashes.
 */
public class Utils extends BaseUtils {

    protected Utils() {
    }

    /**
     * @return the key under which the password of a policy action parameter is kept in the password
     *         store
     */
    public static String getPasswordHandle(String policyActionId, String parameterTemplateKey) {
        return policyActionId + "." + parameterTemplateKey;
    }

    /**
     * @return the host name of this gateway instance
     */
    public static String getApiGWHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public static String removeTrailingSlash(String path) {
        if (path == null) {
            return null;
        }
        String result = path;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static String removeLeadingAndTrailingSlash(String path) {
        if (path == null) {
            return null;
        }
        String result = removeTrailingSlash(path);
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        return result;
    }

    public static String addLeadingSlash(String path) {
        if (path == null) {
            return "/";
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * @return the values joined with the separator; null gives an empty string
     */
    public static String getArrayAsString(Object[] values, String separator) {
        if (values == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static String getArrayAsString(Collection<?> values, String separator) {
        return values == null ? "" : getArrayAsString(values.toArray(), separator);
    }
}
