package com.zallador.apigateway.is.migration.task.premigrationchecktasks;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.is.migration.MigrationUtility;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.TaskLog;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.HealthChecker;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.HealthResponse;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.HealthState;
import com.zallador.is.admin.AdminAPIException;
import com.zallador.is.admin.res.dashboard.DashboardController;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.util.IDataMap;

/**
 * Pre-migration check that neither the Engine nor the Admin module is in the RED health state.
 */
public class SystemHealthCheckTask implements PreMigrationCheck {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            SystemHealthCheckTask.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    public static final String PROCESS_CPU_LOAD = "processCpuLoad";
    public static final String SYSTEM_CPU_LOAD = "systemCpuLoad";
    public static final String IN_USE_MEMORY = "inUseMemory";
    public static final String THRESHOLD_MEMORY = "thresholdMemory";
    /**
     * Module names passed to HealthChecker.check.
     */
    public static final String ADMIN = "admin";
    public static final String ENGINE = "engine";


    @Override
    public boolean check(MigrationWorkFlowContext migrationWorkFlowContext, TaskLog taskLog) {
        // Only application health decides the result of this check.
        return checkApplicationHealth(taskLog);
    }

    /**
     * Checks the system resources, including CPU and memory usage, against the configured thresholds.
     *
     * @param taskLog The log of the current task.
     * @return {@code true} if the system resources are within the configured thresholds, {@code false} otherwise.
     */
    private boolean checkSystemResource(TaskLog taskLog) {

        // Get the CPU threshold from the configuration
        int cpuThreshold = MigrationUtility.getCPUThresholdFromConfig();

        // Create a new DashboardController to retrieve the current metrics
        DashboardController ctrl = new DashboardController();
        IDataMap iDataMap = null;

        try {
            // Retrieve the current metrics from the dashboard controller
            iDataMap = ctrl.retrieveCurrentMetrics(new IDataMap());
        } catch (AdminAPIException e) {
            // If the IS metrics have been disabled, log this information
            taskLog.addLog("IS metrics has been disabled.", LOG_RES);
        }

        // If the metrics were successfully retrieved, check the CPU and memory usage
        if (iDataMap != null) {
            // Log the metrics
            taskLog.addLog(iDataMap.toString(), LOG_RES);

            // Get the process CPU load from the metrics
            int processCpuLoad = iDataMap.getAsInteger(PROCESS_CPU_LOAD);

            // Get the system CPU load from the metrics
            int systemCpuLoad = iDataMap.getAsInteger(SYSTEM_CPU_LOAD);

            // Log the CPU loads
            taskLog.addLog("Process CPU Load: " + processCpuLoad, LOG_RES);
            taskLog.addLog("System CPU Load: " + systemCpuLoad, LOG_RES);

            // If the CPU loads are within the configured thresholds, check the memory usage
            if (processCpuLoad <= cpuThreshold && systemCpuLoad <= cpuThreshold) {
                // Get the in-use heap memory from the metrics
                long inUseHeap = iDataMap.getAsLong(IN_USE_MEMORY);

                // Get the threshold heap memory from the metrics
                double heapThreshold = (Double) iDataMap.get(THRESHOLD_MEMORY);

                // Log the in-use heap memory
                taskLog.addLog("Used Heap: " + inUseHeap, LOG_RES);

                // Log the threshold heap memory
                taskLog.addLog("Threshold Heap: " + heapThreshold, LOG_RES);

                // Check if the in-use heap memory is within the configured threshold
                return inUseHeap <= heapThreshold;
            } else {
                // If the CPU loads are not within the configured thresholds, return false
                return false;
            }
        }

        // If the metrics were not retrieved, return true
        return true;
    }

    /**
     * Checks the health of the Engine and Admin modules.
     * <p>
     * This method uses the {@link HealthChecker} to check the health of the Engine and Admin modules.
     * It logs the health status and any exceptions that occur during the health checks.
     *
     * @param taskLog the log of the current task
     * @return {@code true} if both Engine and Admin modules are healthy, {@code false} otherwise
     */
    private boolean checkApplicationHealth(TaskLog taskLog) {
        // Initialize variables to track health status
        boolean isEngineHealthy = false;
        boolean isAdminHealthy = false;

        // Create a new instance of HealthChecker
        HealthChecker healthChecker = new HealthChecker();

        // Each module has its own try, so an exception from Engine still lets Admin be checked and
        // logged. An exception leaves that module's flag false, which fails the check.
        try {
            // Check the health of the Engine module
            HealthResponse engineHealthResponse = healthChecker.
                    check(ENGINE);
            // Only RED counts as unhealthy; any other status, including null, counts as healthy.
            isEngineHealthy = !HealthState.RED.getName().equals(engineHealthResponse.getStatus());
            taskLog.addLog("Engine health status: " + engineHealthResponse.getStatus(), LOG_RES);
            if(!isEngineHealthy){
                // If serializing the response throws, the catch below logs it. The flag is already
                // false, so the result does not change.
                taskLog.addLog("Engine health: "+ objectToString(engineHealthResponse), LOG_RES);
            }
        } catch (Exception e) {
            // Log any exceptions that occur during the Engine health check
            taskLog.addLog("Exception occurred while checking Engine health. " + e.getMessage(), LOG_RES);
        }

        // Admin is checked even after Engine has failed, so both statuses reach the log.
        try {
            // Check the health of the Admin module
            HealthResponse adminHealthResponse = healthChecker.
                    check(ADMIN);
            isAdminHealthy = !HealthState.RED.getName().equals(adminHealthResponse.getStatus());
            taskLog.addLog("Admin health status: " + adminHealthResponse.getStatus(), LOG_RES);
            if(!isAdminHealthy){
                taskLog.addLog("Admin health: "+ objectToString(adminHealthResponse), LOG_RES);
            }
        } catch (Exception e) {
            // Log any exceptions that occur during the Admin health check
            taskLog.addLog("Exception occurred while checking Admin health. " + e.getMessage(), LOG_RES);
        }

        // Return true only if both Engine and Admin modules are healthy
        return isEngineHealthy && isAdminHealthy;
    }
    /**
     * Null fields are left out of the JSON written to the log.
     */
    private String objectToString(Object object) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper.writeValueAsString(object);

    }
}
