package com.zallador.pg.common;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.synapse.MessageContext;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.packages.IntervalUnit;
import com.zallador.pg.consumers.utils.IPRange;
import com.zallador.pg.consumers.utils.IPStartStop;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.utils.MessageContextUtils;

/**
 * Helpers shared by the runtime and the design time: denied target addresses, extended settings,
 * alert and quota intervals, header values and the authorization header of a request.
 */
public class BaseCommonUtils {

    /**
     * Extended setting listing the addresses a URL given to the gateway (import, callback, alias,
     * routing) may not point to: comma-separated addresses or "start-end" IPv4 ranges.
     */
    public static final String DENIED_IP_RANGES = "deniedIPRangesForURLs";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    protected BaseCommonUtils() {
    }

    /**
     * @return true when the host of the URL (or the value itself when it is a bare host) resolves
     *         to an address listed in the extended setting {@value #DENIED_IP_RANGES}; an
     *         unresolvable host is not denied here (the call to it fails on its own)
     */
    public static boolean isIPDenied(String url) {
        String denied = getExtendedConfigurationStringValue(DENIED_IP_RANGES);
        if (url == null || url.trim().isEmpty() || denied.trim().isEmpty()) {
            return false;
        }
        String host = getHost(url.trim());
        if (host == null || host.isEmpty()) {
            return false;
        }
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            return false;
        }
        for (String entry : denied.split(",")) {
            String range = entry.trim();
            if (range.isEmpty()) {
                continue;
            }
            for (InetAddress address : addresses) {
                if (matches(range, address)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String getHost(String url) {
        if (url.contains("://")) {
            try {
                String host = new URI(url.replace(" ", "%20")).getHost();
                if (host != null) {
                    return host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
                }
            } catch (Exception e) {
                // falls back to cutting the URL by hand
            }
            String rest = url.substring(url.indexOf("://") + 3);
            int end = rest.length();
            for (char c : new char[] { '/', '?', '#', ':' }) {
                int i = rest.indexOf(c);
                if (i >= 0 && i < end) {
                    end = i;
                }
            }
            String host = rest.substring(0, end);
            int at = host.lastIndexOf('@');
            return at >= 0 ? host.substring(at + 1) : host;
        }
        int colon = url.indexOf(':');
        return colon > 0 && url.indexOf(':', colon + 1) < 0 ? url.substring(0, colon) : url;
    }

    private static boolean matches(String range, InetAddress address) {
        String ip = address.getHostAddress();
        if (range.contains(":")) {
            try {
                return InetAddress.getByName(range).equals(address);
            } catch (UnknownHostException e) {
                return false;
            }
        }
        IPStartStop startStop = InetAddrUtil.parseRange(range);
        if (startStop == null) {
            return false;
        }
        long value = InetAddrUtil.ipToLong(ip);
        return value >= 0 && new IPRange(startStop.getIpStart(), startStop.getIpStop()).test(value);
    }

    /**
     * @return the IP address of the host, or the host itself when it cannot be resolved
     */
    public static String getIPFromHost(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return host;
        }
    }

    /**
     * @return the extended setting as text; "" when it is not set
     */
    public static String getExtendedConfigurationStringValue(String key) {
        return ExtendedSettingsUtils.getExtendedConfigurationStringValue(key);
    }

    /**
     * @return the extended setting as a number; the default when it is not set or not a number
     */
    public static int getExtendedConfigurationIntValue(String key, int defaultValue) {
        String value = getExtendedConfigurationStringValue(key).trim();
        if (value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the alert interval in minutes (as text) for an interval in minutes, hours, days or
     *         weeks; "0" for an unknown unit or a value that is not a number
     */
    public static String getConvertedAlertInterval(String interval, String intervalUnit) {
        return String.valueOf(com.zallador.apigateway.api.util.CommonUtils.getConvertedAlertInterval(interval,
                intervalUnit));
    }

    /**
     * @return the length in minutes (as text) of the calendar period that starts with the current
     *         week or month and spans the given number of calendar weeks or months
     */
    public static String getIntervalForCalendarWeekAndMonth(int interval, String intervalUnit) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        long minutes;
        if (IntervalUnit.CALENDAR_MONTH.getValue().equalsIgnoreCase(intervalUnit)) {
            LocalDate start = today.withDayOfMonth(1);
            LocalDate end = start.plusMonths(interval);
            minutes = TimeUnit.DAYS.toMinutes(end.toEpochDay() - start.toEpochDay());
        } else {
            minutes = TimeUnit.DAYS.toMinutes(7L * interval);
        }
        return String.valueOf(minutes);
    }

    /**
     * @return true when a quota window that started at startTime (interval units of the given
     *         kind long) has not ended yet, so its stored counts still apply
     */
    public static boolean updateQuotaInMemory(String intervalUnit, Long startTime, int interval) {
        if (startTime == null || startTime <= 0 || intervalUnit == null) {
            return false;
        }
        long end;
        if (IntervalUnit.CALENDAR_WEEK.getValue().equalsIgnoreCase(intervalUnit)) {
            end = com.zallador.apigateway.api.util.CommonUtils.getEndTimeForCalendarWeek(startTime,
                    String.valueOf(interval), null);
        } else if (IntervalUnit.CALENDAR_MONTH.getValue().equalsIgnoreCase(intervalUnit)) {
            end = com.zallador.apigateway.api.util.CommonUtils.getEndTimeForCalendarMonth(startTime,
                    String.valueOf(interval));
        } else {
            long minutes = com.zallador.apigateway.api.util.CommonUtils
                    .getConvertedAlertInterval(String.valueOf(interval), intervalUnit);
            if (minutes <= 0) {
                return false;
            }
            end = startTime + TimeUnit.MINUTES.toMillis(minutes);
        }
        return Instant.now().toEpochMilli() < end;
    }

    /**
     * @return the value as header text: a string as it is, any other value as JSON (its text when
     *         it cannot be written as JSON); null stays null
     */
    public static String convertObjectToString(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return value.toString();
        }
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            return value.toString();
        }
    }

    /**
     * @return the Authorization header of the request (header name in any case), or null
     */
    public static String getAuthHeader(MessageContext synCtx) {
        org.apache.axis2.context.MessageContext axis2Ctx = MessageContextUtils.getAxis2Context(synCtx);
        if (axis2Ctx == null) {
            return null;
        }
        Object headers = axis2Ctx.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
        if (!(headers instanceof Map)) {
            return null;
        }
        for (Map.Entry<?, ?> header : ((Map<?, ?>) headers).entrySet()) {
            if (header.getKey() != null && "Authorization".equalsIgnoreCase(header.getKey().toString())) {
                return header.getValue() == null ? null : header.getValue().toString();
            }
        }
        return null;
    }
}
