/*
 * Refuses requests from client addresses that are on the denied list or are temporarily blocked,
 * and counts 401 fault responses per address to put repeat offenders on one of those lists.
 * handleIncoming reads the live configuration on each call and only checks state.
 * handleOutgoingFault counts failures in a sliding time window. Once the count passes the maximum,
 * it either records a block expiry in memory or saves the address into the stored deniedIPList.
 * One singleton holds the failures and blocked maps for all request threads, and each per-address
 * deque is locked while it is read or changed.
 */
package com.zallador.pg.filter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.synapse.MessageContext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.exceptions.APIGatewayFilterProcessorException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

/**
 * Denies the requests of client addresses that failed authentication too often. The settings are the
 * configuration "denyByIPForFailedAuthConfig":
 * <ul>
 * <li>isEnabled: "true" to apply the filter;</li>
 * <li>maximumFailedAuthRequests within maximumFailedAuthRequestsDuration (e.g. "30s", "5m", "1h", "1d"
 * or milliseconds);</li>
 * <li>whenLimitExceeds: DENY (the address is added to deniedIPList until an administrator removes it)
 * or BLOCK (the address is refused for blockInterval);</li>
 * <li>deniedIPList: the addresses denied.</li>
 * </ul>
 */
public final class DenyByIPForFailedAuthFilter implements APIGatewayFilterProcessor {

    public static final String CONFIG_ID = "denyByIPForFailedAuthConfig";

    private static final ILogger LOGGER = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(DenyByIPForFailedAuthFilter.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS)
            .logger();

    /**
     * Single shared instance; the per-address counters and blocks live in it, so callers must go
     * through getInstance to see the same state.
     */
    private static final DenyByIPForFailedAuthFilter INSTANCE = new DenyByIPForFailedAuthFilter();

    /** Failure times (ms) per client address within the current window. */
    private final Map<String, Deque<Long>> failures = new ConcurrentHashMap<String, Deque<Long>>();

    /** End of the block (ms) per blocked client address. */
    private final Map<String, Long> blocked = new ConcurrentHashMap<String, Long>();

    private DenyByIPForFailedAuthFilter() {
    }

    public static DenyByIPForFailedAuthFilter getInstance() {
        return INSTANCE;
    }

    /** Forgets all counted failures and blocks (e.g. when the feature is disabled). */
    public void clear() {
        failures.clear();
        blocked.clear();
    }

    @Override
    public void handleIncoming(APIGatewayFilterProcessorData data) {
        // The configuration is fetched on every request, so changes to isEnabled or deniedIPList
        // apply at once; a null map (no manager, no configuration or a failed read) counts as
        // disabled.
        Map<String, Object> config = getConfig();
        if (!isEnabled(config) || data == null) {
            return;
        }
        // Without an address there is nothing to match, so the request passes.
        String ip = data.getClientIpAddress();
        if (ip == null) {
            return;
        }
        // The stored denied list is checked first; a denied address is refused whether or not a
        // block is recorded for it.
        if (getDeniedIPList(config).contains(ip)) {
            LOGGER.debugString(() -> "Request from denied address " + ip + " refused");
            throw new APIGatewayFilterProcessorException("Client address denied: " + ip);
        }
        Long until = blocked.get(ip);
        if (until != null) {
            // Example: a block set at 10000 with a 30000 ms interval stores 40000; a request at
            // 39999 is refused, while one at 40000 passes and removes the expired entry.
            if (until > System.currentTimeMillis()) {
                LOGGER.debugString(() -> "Request from blocked address " + ip + " refused");
                throw new APIGatewayFilterProcessorException("Client address blocked: " + ip);
            }
            blocked.remove(ip);
        }
    }

    @Override
    public void handleOutgoingFault(MessageContext context) {
        // Only faults whose HTTP status is 401 are counted; this cheap check runs before the
        // configuration is read.
        if (context == null || !isAuthenticationFailure(context)) {
            return;
        }
        Map<String, Object> config = getConfig();
        if (!isEnabled(config)) {
            return;
        }
        // The address here is taken from the message context, not from the provider data that
        // handleIncoming uses.
        String ip = InetAddrUtil.getRemoteAddress(context);
        if (ip == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The window defaults to 60000 ms when unset or unparsable. The maximum defaults to
        // Integer.MAX_VALUE, which a deque size can never exceed, so without a valid maximum no
        // address is ever blocked or denied.
        long window = parseDuration(config.get("maximumFailedAuthRequestsDuration"), 60000L);
        int max = parseInt(config.get("maximumFailedAuthRequests"), Integer.MAX_VALUE);
        // Drops whole entries whose newest failure is older than the window, so addresses that
        // stopped failing do not stay in the map; an empty deque is not stale and stays.
        failures.entrySet().removeIf(e -> isStale(e.getValue(), now - window));
        // computeIfAbsent on the ConcurrentHashMap makes concurrent faults from one address share
        // a single deque.
        Deque<Long> times = failures.computeIfAbsent(ip, k -> new ArrayDeque<Long>());
        int count;
        // ArrayDeque is not thread-safe, so adding, trimming and counting happen under its own
        // lock, the same lock isStale takes.
        synchronized (times) {
            times.addLast(now);
            // Trims failures older than now minus the window; a time exactly on the cutoff stays.
            // Example: with a 60000 ms window and failures at 0 and 30000, a new failure at 61000
            // sets the cutoff to 1000, so 0 is dropped and the count is 2.
            while (!times.isEmpty() && times.peekFirst() < now - window) {
                times.removeFirst();
            }
            count = times.size();
        }
        // The limit is exceeded only when the count passes max: with max 3, the fourth failure
        // inside the window triggers the action.
        if (count <= max) {
            return;
        }
        // The count for the address restarts once it has been acted on, so after a block expires
        // the next failure counts as 1.
        failures.remove(ip);
        // Any whenLimitExceeds other than BLOCK, in any case, takes the deny path; a missing value
        // becomes the string "null" and so denies too.
        if ("BLOCK".equalsIgnoreCase(String.valueOf(config.get("whenLimitExceeds")))) {
            // The block interval falls back to the failure window when it is unset or unparsable.
            long interval = parseDuration(config.get("blockInterval"), window);
            blocked.put(ip, now + interval);
            LOGGER.debugString(() -> "Client address " + ip + " blocked for " + interval + " ms");
        } else {
            addToDeniedList(ip);
        }
    }

    /**
     * Takes the deque's lock because another thread may be appending to the same deque in
     * handleOutgoingFault at that moment.
     */
    private static boolean isStale(Deque<Long> times, long since) {
        synchronized (times) {
            Long last = times.peekLast();
            return last != null && last < since;
        }
    }

    /**
     * Reads HTTP_SC from the Synapse context, falling back to the Axis2 context's property of the
     * same name; a number or a string whose trimmed text is 401 both count.
     */
    private static boolean isAuthenticationFailure(MessageContext context) {
        Object status = context.getProperty("HTTP_SC");
        if (status == null) {
            org.apache.axis2.context.MessageContext axis2Ctx = com.zallador.pg.utils.MessageContextUtils
                    .getAxis2Context(context);
            status = axis2Ctx == null ? null : axis2Ctx.getProperty("HTTP_SC");
        }
        String code = status == null ? "" : status.toString().trim();
        return "401".equals(code);
    }

    /**
     * Re-reads the stored configuration, copies its denied list and adds the address if it is
     * absent. It then saves the stored configuration merged with one whose only property is the
     * new deniedIPList. Any failure is only logged; the address has already been dropped from
     * counting.
     */
    private void addToDeniedList(String ip) {
        IConfigurationManager manager = getConfigurationManager();
        if (manager == null) {
            return;
        }
        try {
            Configuration configuration = manager.getConfiguration(CONFIG_ID);
            if (configuration == null || configuration.getProperties() == null) {
                return;
            }
            // A copy is needed because getDeniedIPList returns a fixed-size Arrays.asList view for
            // a String[] value, which would reject add.
            List<String> denied = new ArrayList<String>(getDeniedIPList(configuration.getProperties()));
            // An address that is already listed causes no save.
            if (!denied.contains(ip)) {
                denied.add(ip);
                java.util.Map<String, Object> properties = new java.util.HashMap<String, Object>();
                properties.put("deniedIPList", denied);
                manager.save(configuration.merge(new Configuration(CONFIG_ID, configuration.getUserName(),
                        configuration.getInternalPorts(), properties)));
                LOGGER.debugString(() -> "Client address " + ip + " added to the denied list");
            }
        } catch (Exception e) {
            LOGGER.errorStackTrace("Cannot deny client address " + ip, e);
        }
    }

    private static IConfigurationManager getConfigurationManager() {
        // A missing bean, or one that is not an IConfigurationManager, yields null, which callers
        // treat as a disabled filter or a skipped denial.
        Object bean = ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
        return bean instanceof IConfigurationManager ? (IConfigurationManager) bean : null;
    }

    private static Map<String, Object> getConfig() {
        IConfigurationManager manager = getConfigurationManager();
        if (manager == null) {
            return null;
        }
        try {
            Configuration configuration = manager.getConfiguration(CONFIG_ID);
            return configuration == null ? null : configuration.getProperties();
        } catch (RuntimeException e) {
            LOGGER.debugString(() -> "Cannot read " + CONFIG_ID + ": " + e.getMessage());
            return null;
        }
    }

    private static boolean isEnabled(Map<String, Object> config) {
        // Only the text true, in any case, enables the filter; String.valueOf lets a Boolean or a
        // String value work alike.
        return config != null && "true".equalsIgnoreCase(String.valueOf(config.get("isEnabled")));
    }

    @SuppressWarnings("unchecked")
    private static List<String> getDeniedIPList(Map<String, Object> config) {
        // Accepts a String array, any Collection, or a value Jackson can convert to a List; an
        // absent value gives an empty mutable list.
        Object value = config.get("deniedIPList");
        if (value == null) {
            return new ArrayList<String>();
        }
        if (value instanceof String[]) {
            return java.util.Arrays.asList((String[]) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<String>((Collection<String>) value);
        }
        return new ObjectMapper().convertValue(value, List.class);
    }

    private static int parseInt(Object value, int dflt) {
        try {
            // Whitespace around the number is ignored; null or non-integer text yields dflt.
            return value == null ? dflt : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * @return the duration in milliseconds of a value such as "500", "30s", "5m", "2h" or "1d"
     */
    static long parseDuration(Object value, long dflt) {
        // A null or blank value returns dflt before any character is read, so charAt below always
        // has at least one character.
        if (value == null || value.toString().trim().isEmpty()) {
            return dflt;
        }
        String s = value.toString().trim().toLowerCase(java.util.Locale.ROOT);
        long unit = 1L;
        // The last character picks the unit, and a bare number means milliseconds: "30s" gives
        // 30000, "5m" 300000, "2h" 7200000 and "1d" 86400000. "500ms" leaves "500m", which fails
        // to parse, so dflt is returned.
        char last = s.charAt(s.length() - 1);
        if (last == 's') {
            unit = 1000L;
        } else if (last == 'm') {
            unit = 60000L;
        } else if (last == 'h') {
            unit = 3600000L;
        } else if (last == 'd') {
            unit = 86400000L;
        }
        String number = Character.isDigit(last) ? s : s.substring(0, s.length() - 1).trim();
        try {
            return Long.parseLong(number) * unit;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
