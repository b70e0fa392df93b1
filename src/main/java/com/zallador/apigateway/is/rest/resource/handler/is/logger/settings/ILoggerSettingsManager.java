package com.zallador.apigateway.is.rest.resource.handler.is.logger.settings;

import java.util.Collection;

/**
 * {@link ILoggerSettingsManager} interface defines all the operations related to fetching and changing the logger settings of integration server.
 */
public interface ILoggerSettingsManager {

    /**
     * Persist the modified logger settings.
     *
     * @param loggerSettings Modified Logger settings for a component code.
     * @throws Exception if anything wrong happen.
     */
    void saveLoggerSettings(LoggerSettings loggerSettings) throws Exception;

    /**
     * Fetch the logger settings for given component code.
     *
     * @param componentCode component code.
     * @return logger settings.
     * @throws Exception if anything wrong happen.
     */
    LoggerSettings getLoggerSettings(String componentCode) throws Exception;

    /**
     * Get all logger settings.
     *
     * @return Collection<LoggerSettings>
     * @throws Exception if anything wrong happen.
     */
    Collection<LoggerSettings> getAllLoggerSettings() throws Exception;

    /**
     * Fetch all logger components.
     *
     * @return Collection<String> logger components
     * @throws Exception if anything wrong happen.
     */
    Collection<String> getAllLoggerComponents() throws Exception;
}
