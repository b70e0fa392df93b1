/*
 * Applies a map of settings to the Filebeat and log configuration, reporting the outcome as a
 * boolean.
 */
package com.zallador.apigateway.core.administration;

import java.util.Map;

public interface ISCommonLoggingManager {
    String beanName = "isCommonLoggingManager";

    boolean updateFileBeatAndLogConfig(Map<String, Object> config) throws Exception;
}
