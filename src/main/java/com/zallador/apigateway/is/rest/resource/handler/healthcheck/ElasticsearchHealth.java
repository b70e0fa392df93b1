/*
 * Reports Elasticsearch cluster health from health data supplied by HealthUtils. checkHealth fails
 * early when no hosts are known or the health map is empty, and treats a status of green or yellow
 * as healthy. It copies a fixed set of fields into an ordered result map through TransferMap,
 * followed by the host entries and the elapsed time. An unhealthy status still returns that map,
 * wrapped in an error result.
 */
package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ElasticsearchHealth extends AbstractHealthCheck {


	@Override
    public HealthResult checkHealth() {
	    boolean success = true;
		List<String> hosts = HealthUtils.getESHosts();
		if (hosts.isEmpty()) {
		    return new HealthErrorResult("No ES hosts available");
        }
		try {
            Map<String, Object> healthDataMap = HealthUtils.getESHealth();
            if (healthDataMap.isEmpty()) {
                return new HealthErrorResult("No data for ES health check");
            }
            String status = String.valueOf(healthDataMap.get("status"));
            // The comparison ignores case. A missing status becomes the string "null" and so
            // counts as unhealthy.
            if (!"green".equalsIgnoreCase(status) && !"yellow".equalsIgnoreCase(status)) {
                success = false;
            }
            TransferMap tm = new TransferMap(healthDataMap);
            tm.put("cluster_name");
            tm.put("status");
            tm.put("number_of_nodes");
            tm.put("number_of_data_nodes");
            tm.put("timed_out");
            tm.put("active_shards");
            tm.put("initializing_shards");
            tm.put("unassigned_shards");
            tm.put("task_max_waiting_in_queue_millis");
            for (String hostAndPort: hosts) {
                tm.putHostPort(hostAndPort);
            }
            tm.put("response_time_ms", getElapsedTime());
            return success ? new HealthResult(tm.getTargetMap()) : new HealthErrorResult(tm.getTargetMap(), "ElasticSearch is unhealthy");
        } catch (Exception e) {
	        // Any exception while reading or copying the data becomes an error result carrying the
	        // exception text.
	        return new HealthErrorResult("ES health check failed: " + e.toString());
        }
    }

	static class TransferMap {
	    private Map<String, Object> targetMap;
	    private Map<String, Object> sourceMap;

	    TransferMap(Map<String, Object> sourceMap) {
	        this.sourceMap = sourceMap;
	        targetMap = new LinkedHashMap<>();
        }

        public Map<String, Object> getTargetMap() {
            return targetMap;
        }

        public void put(String key) {
            // Values are stored as strings. A key absent from the source is stored as "null"
            // rather than skipped.
            targetMap.put(key, String.valueOf(sourceMap.get(key)));
        }

        public void putHostPort(String hostAndPort) {
            put("node", hostAndPort);
        }

        public void put(String key, String value) {
            targetMap.put(key, value);
        }
    }
}
