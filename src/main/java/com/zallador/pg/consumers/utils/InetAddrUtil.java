package com.zallador.pg.consumers.utils;

import com.google.common.net.InetAddresses;

import com.zallador.pg.common.ExtendedSettingsUtils;

import java.net.Inet6Address;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.synapse.MessageContext;

/**
 * Helpers for client addresses and IP ranges of consumer applications.
 */
public final class InetAddrUtil {

    /** Header a proxy in front of the gateway puts the original client address in. */
    public static final String X_FORWARDED_FOR = "X-Forwarded-For";

    /** Extended setting: the addresses, comma separated, of the proxies whose X-Forwarded-For is trusted. */
    public static final String TRUSTED_PROXIES = "trustedProxies";

    private static final Pattern IPV4 = Pattern
            .compile("^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$");
    private static final Pattern IPV6_CHARS = Pattern.compile("^[0-9a-fA-F:.]+$");

    private InetAddrUtil() {
    }

    /**
     * @return the client address: the first address of an X-Forwarded-For header when the request
     *         came through a trusted proxy, otherwise the address of the connection.
     */
    public static String getRemoteAddress(String hostAddr, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // The trusted proxies are read only for a request that carries the header.
                if (X_FORWARDED_FOR.equalsIgnoreCase(header.getKey()) && header.getValue() != null
                        && Arrays.asList(ExtendedSettingsUtils.getExtendedConfigurationStringValue(TRUSTED_PROXIES).trim()
                                .split("\\s*,\\s*")).contains(hostAddr)) {
                    String first = header.getValue().split(",")[0].trim();
                    if (!first.isEmpty()) {
                        return first;
                    }
                }
            }
        }
        return hostAddr;
    }

    /**
     * @return the client address of a message, from its REMOTE_ADDR property and its transport
     *         headers.
     */
    @SuppressWarnings("unchecked")
    public static String getRemoteAddress(MessageContext context) {
        Object remoteAddr = context.getProperty("REMOTE_ADDR");
        Object headers = context.getProperty("TRANSPORT_HEADERS");
        Map<String, String> headerMap = null;
        if (headers instanceof Map) {
            headerMap = new java.util.HashMap<>();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) headers).entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    Object value = entry.getValue();
                    if (value instanceof java.util.List && !((java.util.List<?>) value).isEmpty()) {
                        value = ((java.util.List<?>) value).get(0);
                    }
                    headerMap.put(entry.getKey().toString(), String.valueOf(value));
                }
            }
        }
        return getRemoteAddress(remoteAddr == null ? null : remoteAddr.toString(), headerMap);
    }

    /**
     * @return the IPv4 address as a number (for example "10.0.0.1" gives 167772161), or -1 when
     *         it is not a valid IPv4 address.
     */
    public static long ipToLong(String ip) {
        if (!checkAddr(ip)) {
            return -1;
        }
        long result = 0;
        for (String part : ip.trim().split("\\.")) {
            result = (result << 8) | Long.parseLong(part);
        }
        return result;
    }

    /**
     * Splits a range written as "start-stop"; a single address is a range of its own. Returns
     * null for an empty value or one with more than one '-'.
     */
    public static IPStartStop parseRange(String range) {
        if (range == null || range.trim().isEmpty()) {
            return null;
        }
        String[] ends = range.split("-", -1);
        if (ends.length == 1) {
            return new IPStartStop(ends[0].trim(), ends[0].trim());
        }
        if (ends.length == 2) {
            return new IPStartStop(ends[0].trim(), ends[1].trim());
        }
        return null;
    }

    /**
     * @return true when the value is a dotted IPv4 address.
     */
    public static boolean checkAddr(String ip) {
        return ip != null && IPV4.matcher(ip.trim()).matches();
    }

    /**
     * @return true when the value is an IPv6 address (no host name lookup is made).
     */
    public static boolean checkIPv6Addr(String ip) {
        if (ip == null) {
            return false;
        }
        String value = ip.trim();
        if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }
        if (!value.contains(":") || !IPV6_CHARS.matcher(value).matches() || !InetAddresses.isInetAddress(value)) {
            return false;
        }
        return InetAddresses.forString(value) instanceof Inet6Address;
    }
}
