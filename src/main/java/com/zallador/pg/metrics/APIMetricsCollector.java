/*
 * Keeps per-API call counts, timings and backend error counts in one static map keyed by API id,
 * and turns them into Prometheus counter samples on request. Each count method finds the API's
 * entry through metricsOf, which creates the entry on first use from the service's name and
 * version, and then adds to LongAdder counters without locking. getPrometheusStats reads the same
 * entries, and remove drops an API's entry, so its counters start again from zero the next time
 * that API is counted. Because the map and the singleton are both static, every instance shares
 * one set of counters.
 */
package com.zallador.pg.metrics;

import com.zallador.pg.service.Service;
import com.wm.stats.prometheus.PrometheusStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Collects metrics per API: the calls per response code and their time, and the backend calls,
 * their time and their errors per response code. The metrics are shared by all instances, so the
 * bean and {@link #getInstance()} see the same data.
 */
public class APIMetricsCollector implements IAPIMetricsCollector {

    /**
     * These names are exported with the type "counter", because each sum only grows until the
     * API's entry is removed.
     */
    public static final String METRIC_API_REQUESTS = "sag_apigw_api_requests_total";
    public static final String METRIC_API_TIME = "sag_apigw_api_time_ms_total";
    public static final String METRIC_BACKEND_REQUESTS = "sag_apigw_backend_requests_total";
    public static final String METRIC_BACKEND_TIME = "sag_apigw_backend_time_ms_total";
    public static final String METRIC_BACKEND_ERRORS = "sag_apigw_backend_errors_total";

    private static final APIMetricsCollector INSTANCE = new APIMetricsCollector();
    /**
     * One entry per API id, holding all of that API's counters; it is shared with every instance
     * of the class.
     */
    private static final Map<String, ApiMetrics> METRICS = new ConcurrentHashMap<>();

    public static APIMetricsCollector getInstance() {
        return INSTANCE;
    }

    /**
     * Counts one call of the service's API, answered with the code after elapsedMs.
     */
    public void countRequest(Service service, long elapsedMs, int code) {
        ApiMetrics metrics = metricsOf(service);
        if (metrics != null) {
            // One adder per distinct response code, created the first time that code is seen. For
            // example, two 200 responses and one 503 leave two keys: 200 with a sum of 2 and 503
            // with a sum of 1.
            metrics.requests.computeIfAbsent(code, c -> new LongAdder()).increment();
            // Time is summed over all response codes and is not split per code.
            metrics.timeMs.add(elapsedMs);
        }
    }

    /**
     * Counts one backend call of the service's API that took elapsedMs.
     */
    public void countBackendTime(Service service, long elapsedMs, int code) {
        ApiMetrics metrics = metricsOf(service);
        if (metrics != null) {
            metrics.backendRequests.increment();
            metrics.backendTimeMs.add(elapsedMs);
        }
    }

    /**
     * Counts one failed backend call of the service's API.
     */
    public void countBackendError(Service service, int code) {
        ApiMetrics metrics = metricsOf(service);
        if (metrics != null) {
            metrics.backendErrors.computeIfAbsent(code, c -> new LongAdder()).increment();
        }
    }

    @Override
    public void remove(String apiId) {
        if (apiId != null) {
            // The next count for this id creates a fresh entry, taking the name and version from
            // the service passed in that call.
            METRICS.remove(apiId);
        }
    }

    /**
     * @return the samples of every API, labelled with the API and the environment.
     */
    public List<PrometheusStats> getPrometheusStats(String env, String timestamp) {
        List<PrometheusStats> stats = new ArrayList<>();
        // Iterating the concurrent maps is weakly consistent: counts added while the list is built
        // may or may not appear, and no ConcurrentModificationException is thrown.
        for (Map.Entry<String, ApiMetrics> entry : METRICS.entrySet()) {
            ApiMetrics metrics = entry.getValue();
            // Suppose an API has responses with codes 200 and 503 and no backend errors. It yields
            // five samples: two request samples labelled by code, then one each for API time,
            // backend requests and backend time.
            for (Map.Entry<Integer, LongAdder> request : metrics.requests.entrySet()) {
                PrometheusStats ps = stat(METRIC_API_REQUESTS, request.getValue().sum(), timestamp,
                        "Number of API invocations per response code", entry.getKey(), metrics, env);
                ps.addLabels("code", request.getKey().toString());
                stats.add(ps);
            }
            stats.add(stat(METRIC_API_TIME, metrics.timeMs.sum(), timestamp,
                    "Total time of API invocations in milliseconds", entry.getKey(), metrics, env));
            stats.add(stat(METRIC_BACKEND_REQUESTS, metrics.backendRequests.sum(), timestamp,
                    "Number of backend calls", entry.getKey(), metrics, env));
            stats.add(stat(METRIC_BACKEND_TIME, metrics.backendTimeMs.sum(), timestamp,
                    "Total time of backend calls in milliseconds", entry.getKey(), metrics, env));
            for (Map.Entry<Integer, LongAdder> error : metrics.backendErrors.entrySet()) {
                PrometheusStats ps = stat(METRIC_BACKEND_ERRORS, error.getValue().sum(), timestamp,
                        "Number of failed backend calls per response code", entry.getKey(), metrics, env);
                ps.addLabels("code", error.getKey().toString());
                stats.add(ps);
            }
        }
        return stats;
    }

    private static PrometheusStats stat(String name, long value, String timestamp, String help, String apiId,
            ApiMetrics metrics, String env) {
        // The value is the adder's sum at this moment, written as a decimal string.
        PrometheusStats ps = new PrometheusStats(name, Long.toString(value), timestamp, help, "counter");
        ps.addLabels("apiId", apiId);
        ps.addLabels("apiName", metrics.apiName);
        ps.addLabels("apiVersion", metrics.apiVersion);
        ps.addLabels("env", env);
        return ps;
    }

    private static ApiMetrics metricsOf(Service service) {
        // A null service or a null API id counts nothing, so callers do not have to check for
        // either.
        if (service == null || service.getApiId() == null) {
            return null;
        }
        // The name and version are read only when the entry is created. Later changes to them are
        // not seen until the entry is removed.
        return METRICS.computeIfAbsent(service.getApiId(),
                id -> new ApiMetrics(service.getApiName(), service.getApiVersion()));
    }

    private static final class ApiMetrics {
        private final String apiName;
        private final String apiVersion;
        private final Map<Integer, LongAdder> requests = new ConcurrentHashMap<>();
        private final LongAdder timeMs = new LongAdder();
        private final LongAdder backendRequests = new LongAdder();
        private final LongAdder backendTimeMs = new LongAdder();
        private final Map<Integer, LongAdder> backendErrors = new ConcurrentHashMap<>();

        private ApiMetrics(String apiName, String apiVersion) {
            // A null name or version becomes an empty string, so every sample gets a non-null
            // apiName and apiVersion label.
            this.apiName = apiName == null ? "" : apiName;
            this.apiVersion = apiVersion == null ? "" : apiVersion;
        }
    }
}
