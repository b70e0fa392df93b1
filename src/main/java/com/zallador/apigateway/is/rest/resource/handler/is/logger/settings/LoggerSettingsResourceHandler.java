package com.zallador.apigateway.is.rest.resource.handler.is.logger.settings;

import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.util.APIGatewayServiceResponseUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;

/**
 * This class handles all the requests related to manage logger settings.
 * 
 */
public class LoggerSettingsResourceHandler implements IResourceHandler {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
            LoggerSettingsResourceHandler.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final ILogger LOGGER = LOG_RES.logger();

    private static final APIGatewayServiceResponseUtils RESPONSE_UTILS = APIGatewayServiceResponseUtils.getInstance();

    private Converter loggerSettingsConverter;
    private ILoggerSettingsManager loggerSettingsManager;

    public void setLoggerSettingsManager(ILoggerSettingsManager loggerSettingsManager) {
        this.loggerSettingsManager = loggerSettingsManager;
    }

    @Override
    public void handlePostRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("POST method not allowed for this resource.");
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        throw new MethodNotAllowedException("DELETE method not allowed for this resource.");
    }

    /**
     * It returns the logger settings for the given componentCode in the pipeline document
     * 
     * @param pipeline
     * @throws Exception
     */
    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        try {
            LOGGER.traceString(() -> "The handleGetRequest has been invoked: " + pipeline);
            String componentCode = this.validateComponentCode(pipeline);
            LoggerSettings loggerSettings = this.loggerSettingsManager.getLoggerSettings(componentCode);
            //prepare actual response
            this.clearPipeline(pipeline);
            // The pipeline is cleared first, so the response holds only the converted settings and
            // none of the request inputs.
            this.getLoggerSettingsConverter().convertToIData(loggerSettings, pipeline.getCursor());
        } catch (BadRequestException e) {
            LOGGER.errorString(() -> "BadRequestException occurred: " + e.getMessage());
            LOGGER.debugStackTrace(() -> "BadRequestException occurred while fetching the logger settings.", e);
            // The error response is written into the pipeline and the exception is still rethrown,
            // so the caller gets both.
            RESPONSE_UTILS.populateErrorResponse(400, e, pipeline);
            throw e;
        } catch (Exception e) {
            // catching Exception in order to handle unexpected conditions
            String errorMessage = LOG_RES.getLocalizedMessage("0005.0120", new Object[] { e.getMessage() });
            LOGGER.errorString(() -> errorMessage);
            LOGGER.debugStackTrace(() -> "Error occurred while fetching the logger settings.", e);
            // The response carries a wrapping BadRequestException with the localized message, but
            // the original exception is the one rethrown.
            RESPONSE_UTILS.populateErrorResponse(500, new BadRequestException(
                    errorMessage, e), pipeline);
            throw e;
        }
    }

    /**
     * It updates the logger settings for the given componentCode with the facility ids and log levels in the pipeline document
     * 
     * @param pipeline
     * @throws Exception
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        try {
            LOGGER.traceString(() -> "The handlePutRequest has been invoked: " + pipeline);
            //validate component code
            String componentCode = this.validateComponentCode(pipeline);
            //validate facility id and log level
            this.validateFacilityCodeAndLogLevels(pipeline, componentCode);
            //convert the pipeline document to logger settings object
            LoggerSettings loggerSettings = (LoggerSettings) this.getLoggerSettingsConverter().convertToObject(pipeline.getCursor());
            LOGGER.traceString(() -> "The logger settings that will be saved " + loggerSettings);
            this.loggerSettingsManager.saveLoggerSettings(loggerSettings);
            //prepare actual response
            this.clearPipeline(pipeline);
            // This is written after clearing and before the settings are added, so it sits beside
            // the settings in the response.
            IDataUtil.put(pipeline.getCursor(), "status", "SUCCESS");
            // The settings are read again after the save, so the response shows what the manager
            // stored rather than what was sent.
            LoggerSettings settingsAfterSave = this.loggerSettingsManager.getLoggerSettings(componentCode);
            LOGGER.traceString(() -> "Logger settings for component " + componentCode + " after saving the settings: "
                    + settingsAfterSave);
            this.getLoggerSettingsConverter().convertToIData(settingsAfterSave, pipeline.getCursor());
        } catch (BadRequestException e) {
            LOGGER.errorString(() -> "BadRequestException occurred: " + e.getMessage());
            LOGGER.debugStackTrace(() -> "BadRequestException occurred while fetching the logger settings.", e);
            RESPONSE_UTILS.populateErrorResponse(400, e, pipeline);
            throw e;
        } catch (Exception e) {
            // catching Exception in order to handle unexpected conditions
            String errorMessage = LOG_RES.getLocalizedMessage("0005.0120", new Object[] { e.getMessage() });
            LOGGER.errorString(() -> errorMessage);
            LOGGER.debugStackTrace(() -> "Error occurred while fetching the logger settings.", e);
            RESPONSE_UTILS.populateErrorResponse(500, new BadRequestException(
                    errorMessage, e), pipeline);
            throw e;
        }
    }

    /**
     * It clears/remove all the elements of the IData object.
     * 
     * @param pipeline
     * @throws Exception
     */
    private void clearPipeline(IData pipeline) throws Exception {
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        serviceManager.doInvoke("pub.flow", "clearPipeline", pipeline);
    }

    /**
     * It validates the given componentCode is valid or not. If it is a valid component code,returns it.
     * Otherwise,throws a BadRequestException.
     * 
     * @param pipeline
     * @return
     */
    private String validateComponentCode(IData pipeline) throws Exception {
        //falls back to the default component code when none is given
        String componentCode = Optional.ofNullable(IDataUtil.getString(pipeline.getCursor(), "componentCode")).orElse(
                "YAI");
        // If no components can be listed, every component code is rejected, including the default
        // one.
        Collection<String> loggerComponents = this.loggerSettingsManager.getAllLoggerComponents();
        if (CollectionUtils.eitherNullOrEmpty(loggerComponents)) {
            LOGGER.warnString("Could not obtain the list of logger components to verify the given component code " + componentCode);
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0005.0121", new Object[] { componentCode }));
        }
        // The match is exact and case-sensitive, unlike the facility group check.
        if (!loggerComponents.contains(componentCode)) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0005.0122", new Object[] { componentCode,
                    loggerComponents.toString() }));
        }
        return componentCode;
    }

    /**
     * It returns the LoggerSettings Converter instance
     * 
     * @return
     */
    private Converter getLoggerSettingsConverter() {
        // The converter is looked up once and then reused by later requests on this instance.
        if (this.loggerSettingsConverter == null) {
            ConverterFactory factory = (ConverterFactory) BeanConfigUtil.getInstance().getBean("converterFactory");
            this.loggerSettingsConverter = factory.getConverter(ResourceType.LOGGER_SETTINGS);
        }
        return this.loggerSettingsConverter;
    }

    /**
     * It validates the given facility id and log levels.
     * 
     * @param pipeline
     * @param componentCode
     * @throws Exception
     */
    private void validateFacilityCodeAndLogLevels(IData pipeline, String componentCode) throws Exception {
        //get the existing logger settings
        LoggerSettings loggerSettings = this.loggerSettingsManager.getLoggerSettings(componentCode);
        // If there are no existing settings or no facilities map, get() throws
        // NoSuchElementException, which reaches the generic Exception handler of the caller.
        Set<String> validFacilityIds = Optional.ofNullable(loggerSettings).map(LoggerSettings::getFacilities).map(Map::keySet).get();
        // Group names are the enum constant names; a given facility id is upper-cased before it is
        // compared with them.
        List<String> loggerFacilityGroups = Arrays.stream(LoggerSettings.LoggerFacilityGroup.values()).map(s -> s.name()).collect(
                Collectors.toList());
        // This list only feeds the error messages; the actual check accepts any level name that
        // Log4j knows.
        List<Level> validLogLevels = Arrays.asList(Level.OFF, Level.FATAL, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG,
                Level.TRACE);

        //validate that the given facilityId and log level strings are valid or not.
        String facilityId, logLevelStr;
        IData facilityLogLevelMap = IDataUtil.getIData(pipeline.getCursor(), "loggerSettings");
        // When a loggerSettings document is present, any top-level facilityId and logLevel are
        // ignored.
        if (facilityLogLevelMap != null) {
            //the settings are given as a document of facility id to log level
            IDataCursor cursor = facilityLogLevelMap.getCursor();
            while (cursor.next()) {
                facilityId = cursor.getKey();
                this.validateFacilityId(validFacilityIds, loggerFacilityGroups, facilityId);
                // A value that is not a String fails this cast with ClassCastException.
                logLevelStr = (String) cursor.getValue();
                this.validateLogLevel(validLogLevels, logLevelStr);
            }
            cursor.destroy();
        } else {
            //a single facility id and log level are given
            facilityId = IDataUtil.getString(pipeline.getCursor(), "facilityId");
            this.validateFacilityId(validFacilityIds, loggerFacilityGroups, facilityId);
            logLevelStr = IDataUtil.getString(pipeline.getCursor(), "logLevel");
            this.validateLogLevel(validLogLevels, logLevelStr);
        }
    }

    /**
     * It validates the given facilityId is valid or not. It is valid only if it is the valid logger facility id or valid logger
     * facility group
     * 
     * @param validFacilityIds
     * @param loggerFacilityGroups
     * @param facilityId
     */
    private void validateFacilityId(Set<String> validFacilityIds, List<String> loggerFacilityGroups, String facilityId) {
        if (CollectionUtils.eitherNullOrEmpty(facilityId)) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0005.0123"));
        }
        // Facility ids must match an existing id exactly, while groups match case-insensitively.
        // With no existing facilities, even group names are rejected.
        if (CollectionUtils.eitherNullOrEmpty(validFacilityIds)
                || !(validFacilityIds.contains(facilityId) || loggerFacilityGroups.contains(facilityId.toUpperCase()))) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0005.0124", new Object[] { facilityId }));
        }
    }

    /**
     * It validates the given log level string is valid or not
     * 
     * @param validLogLevels
     * @param logLevelStr
     */
    private void validateLogLevel(List<Level> validLogLevels, String logLevelStr) {
        if (CollectionUtils.eitherNullOrEmpty(logLevelStr)) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0005.0125", new Object[] { validLogLevels.toString() }));
        }
        // Upper-casing makes the level name case-insensitive, so "debug" and "DEBUG" both resolve.
        Level logLevel = Level.getLevel(logLevelStr.toUpperCase());
        if (logLevel == null) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0005.0126", new Object[] { logLevelStr,
                    validLogLevels.toString() }));
        }
    }
}
