/*
 * Reads and changes Integration Server logger settings by calling IS services and converting
 * between their pipeline data and LoggerSettings objects. Reads call the getServerLogSettings
 * query service and map each returned component, with its facilities, into a LoggerSettings.
 * Writes flatten a settings map into component.facility=LEVEL strings and pass them to the admin
 * setSettings service. A local save then hands the same settings to the inherited cluster
 * notification sender, and notifyUpdate applies settings received that way to this node without
 * sending another notification. Every service call goes through invokeISService, which chooses how
 * the call is made from the current thread type.
 */
package com.zallador.apigateway.is.rest.resource.handler.is.logger.settings;

import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.ACTION_CHANGE;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.KEY_ACTION;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.KEY_COMPONENTS;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.KEY_COMP_CODE;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.KEY_COMP_DESC;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.KEY_FACILITIES;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.KEY_FACILITY_LIST;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.KEY_FAC_CODE;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.KEY_FAC_DESC;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.KEY_LOG_SETTINGS;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.KEY_MESSAGE;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.KEY_THRESHOLD;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.NS_WM_SERVER_ADMIN;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.NS_WM_SERVER_QUERY;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.PROP_LOGGER_SETTINGS;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.SVC_GET_SERVER_LOG_SETTINGS;
import static com.zallador.apigateway.is.rest.resource.handler.is.logger.settings.LoggerSettingsConstants.SVC_SET_SETTINGS;

import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.is.managers.ISServiceManager;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.ServerThread;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;

/**
 * {@link ISLoggerSettingsManager} class implements the {@link ILoggerSettingsManager} interface.
 */
public class ISLoggerSettingsManager extends AbstractNotificationSender implements ILoggerSettingsManager {

    /**
     * Logging goes to the administration facility; LOGGER carries the trace, error and debug
     * output of every method below.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ISLoggerSettingsManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final ILogger LOGGER = LOG_RES.logger();

    /**
     * Registers this sender under the LOGGER_SETTINGS_MANAGER notifier type, the same type used
     * for the NotifyData built in saveLoggerSettings.
     */
    public ISLoggerSettingsManager() {
        super(NotifierType.LOGGER_SETTINGS_MANAGER);
    }

    /**
     * Create and delete notifications are accepted and ignored; only updates change settings.
     */
    public void notifyCreate(NotifyData notifyData) {
        // No implementation
    }

    public void notifyDelete(NotifyData notifyData) {
        // No implementation
    }

    /**
     * Applies settings received from a cluster notification to this node only, calling
     * saveLoggerSettingsInIS directly so no new notification is sent out. Payloads that are not
     * LoggerSettings are ignored, and failures are logged rather than thrown, so the exception
     * does not reach the caller.
     */
    public void notifyUpdate(NotifyData notifyData) {
        LOGGER.traceString(() -> "Received cluster notification for update: " + notifyData);
        Object property = notifyData.getProperty(PROP_LOGGER_SETTINGS);
        // The user comes from the is.currentUser property and may be null; it is only used when
        // the call runs off a ServerThread.
        String currentInvokingUser = (String)notifyData.getProperty("is.currentUser");
        if (property instanceof LoggerSettings) {
            try {
                saveLoggerSettingsInIS(currentInvokingUser, (LoggerSettings) property);
            } catch (Exception e) {
                LOGGER.errorString(() -> "Error occurred in notifyUpdate during cluster synchronization for logger settings with message: " + e.getMessage());
                LOGGER.debugStackTrace(() -> "Detailed Stacktrace: ", e);
            }
        }
    }

    @Override
    public void saveLoggerSettings(LoggerSettings loggerSettings) throws Exception {
        LOGGER.traceString(() -> "ISLoggerSettingsManager setLoggerSettings invoked with settings " + loggerSettings);
        // The local IS is updated first; if that throws, the exception propagates and no cluster
        // notification is sent. A null user is passed, so off a ServerThread UMCUtil is called
        // with null.
        saveLoggerSettingsInIS(null, loggerSettings);
        // The notification carries the whole settings object under PROP_LOGGER_SETTINGS, which
        // notifyUpdate looks for on receiving nodes.
        NotifyData clusterNotifyData = new NotifyData(NotifierType.LOGGER_SETTINGS_MANAGER, "logger_settings");
        clusterNotifyData.setProperty(PROP_LOGGER_SETTINGS, loggerSettings);
        sendUpdateNotification(clusterNotifyData);
    }

    /**
     * Builds the setSettings pipeline with logSettings true, action change and facilityList as a
     * String array. A null settings map still sends an empty facilityList array.
     */
    private void saveLoggerSettingsInIS(String currentInvokingUser, LoggerSettings loggerSettings) throws Exception {
        IData pipeline = IDataFactory.create();
        IDataCursor cursor = pipeline.getCursor();
        IDataUtil.put(cursor, KEY_LOG_SETTINGS, Boolean.TRUE.booleanValue());
        IDataUtil.put(cursor, KEY_ACTION, ACTION_CHANGE);
        // Create the facilityList String Array to be sent to the IS service
        Collection<String> facilityLogLevelList= new ArrayList<>();
        Optional.ofNullable(loggerSettings.getLoggerSettings()).ifPresent(map -> map.entrySet().forEach(entry -> addToFacilityLogLevelList(entry, loggerSettings.getComponentCode(), facilityLogLevelList)));
        IDataUtil.put(cursor, KEY_FACILITY_LIST, facilityLogLevelList.stream().toArray(String[]::new));
        // The cursor is released before the invoke; the response message is later read through a
        // fresh cursor on the same pipeline.
        cursor.destroy();
        LOGGER.traceString(() -> "The payload to be sent to set the IS settings: " + pipeline);
        try {
            invokeISService(NS_WM_SERVER_ADMIN, SVC_SET_SETTINGS, pipeline, currentInvokingUser);
        } catch (Exception e) {
            LOGGER.errorString(() -> "Error occurred while saving the logger settings in IS: " + e.getMessage());
            LOGGER.debugStackTrace(() -> "Error occurred while saving the logger settings in IS.", e);
            // Rethrowing after logging makes saveLoggerSettings stop before notifying the cluster.
            throw e;
        }
        LOGGER.traceString(() -> "The response from the server after service invoke: " + IDataUtil.get(pipeline.getCursor(), KEY_MESSAGE));
    }

    /**
     * Fetches every component from IS and picks one whose code equals componentCode. Returns null
     * when IS reports no components, but a new empty LoggerSettings when components exist and none
     * matches, so callers must handle both.
     */
    @Override
    public LoggerSettings getLoggerSettings(String componentCode) throws Exception {
        LOGGER.traceString(() -> "ISLoggerSettingsManager getLoggerSettings invoked with component code " + componentCode);
        Collection<LoggerSettings> allLoggerSettings = getAllLoggerSettings();
        if (CollectionUtils.neitherNullNorEmpty(allLoggerSettings)) {
            Optional<LoggerSettings> any = allLoggerSettings.stream().filter(l -> componentCode.equals(l.getComponentCode())).findAny();
            return any.orElseGet(LoggerSettings::new);
        }
        return null;
    }

    /**
     * Returns an empty list, never null, when the Components array is missing or empty; otherwise
     * one LoggerSettings per array entry, in the order IS returned them.
     */
    @Override
    public Collection<LoggerSettings> getAllLoggerSettings() throws Exception {
        LOGGER.traceString(() -> "ISLoggerSettingsManager getAllLoggerSettings invoked");
        IData pipeline = IDataFactory.create();
        invokeISService(NS_WM_SERVER_QUERY, SVC_GET_SERVER_LOG_SETTINGS, pipeline, null);
        IDataCursor cursor = pipeline.getCursor();
        IData[] array = IDataUtil.getIDataArray(cursor, KEY_COMPONENTS);
        List<LoggerSettings> loggerSettings = new ArrayList<>();
        if (array != null && array.length > 0) {
            Arrays.stream(array).forEach(iData -> loggerSettings.add(convertToLoggerSettings(iData)));
        }
        cursor.destroy();
        return loggerSettings;
    }

    /**
     * Makes the same query as getAllLoggerSettings but keeps only each CompCode. Unlike that
     * method it returns null, not an empty list, when no components come back.
     */
    @Override
    public Collection<String> getAllLoggerComponents() throws Exception {
        LOGGER.traceString(() -> "ISLoggerSettingsManager getAllLoggerComponents invoked");
        IData pipeline = IDataFactory.create();
        invokeISService(NS_WM_SERVER_QUERY, SVC_GET_SERVER_LOG_SETTINGS, pipeline, null);
        IDataCursor cursor = pipeline.getCursor();
        IData[] array = IDataUtil.getIDataArray(cursor, KEY_COMPONENTS);
        if (array != null && array.length > 0) {
            return Arrays.stream(array).map(iData -> IDataUtil.getString(iData.getCursor(), KEY_COMP_CODE)).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * On an IS ServerThread the service is invoked directly; any other thread invokes it as the
     * user returned by UMCUtil.createTemporaryPrevilegedUser for currentInvokingUser.
     */
    private void invokeISService(String nsName, String svcName, IData pipeline, String currentInvokingUser) throws Exception {
        ISServiceManager serviceManager = (ISServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
        if (Thread.currentThread() instanceof ServerThread) {
            LOGGER.traceString(() -> "Invoking serviceManager.doInvoke without user... for service: " + nsName + ":" + svcName);
            serviceManager.doInvoke(nsName, svcName, pipeline);
        } else {
            LOGGER.traceString(() -> "Invoking serviceManager.doInvoke with user " + currentInvokingUser + " ... for service: " + nsName + ":" + svcName);
            serviceManager.doInvoke(UMCUtil.createTemporaryPrevilegedUser(currentInvokingUser), nsName, svcName, pipeline);
        }
    }

    /**
     * Maps one Components entry: a missing or unknown Threshold falls back to INFO through
     * setComponentLogLevel(String), and facilities go into a TreeMap keyed by FacCode so they are
     * sorted by code.
     */
    private LoggerSettings convertToLoggerSettings(IData componentIData) {
        LoggerSettings loggerSettings = new LoggerSettings();
        IDataCursor cursor = componentIData.getCursor();
        loggerSettings.setComponentCode(IDataUtil.getString(cursor, KEY_COMP_CODE));
        loggerSettings.setComponentDescription(IDataUtil.getString(cursor, KEY_COMP_DESC));
        loggerSettings.setComponentLogLevel(IDataUtil.getString(cursor, KEY_THRESHOLD));
        Map<String, LoggerSettings.LoggerFacility> facilitiesMap = new TreeMap<>();
        IData[] facilitiesArray = IDataUtil.getIDataArray(cursor, KEY_FACILITIES);
        if (facilitiesArray != null && facilitiesArray.length > 0) {
            Arrays.stream(facilitiesArray).forEach(facilityIData -> getFacilitiesData(facilitiesMap, facilityIData));
        }
        loggerSettings.setFacilities(facilitiesMap);
        cursor.destroy();
        return loggerSettings;
    }

    /**
     * Adds one facility keyed by FacCode; a repeated code replaces the earlier entry. Its
     * Threshold is parsed the same way, defaulting to INFO.
     */
    private void getFacilitiesData(Map<String, LoggerSettings.LoggerFacility> facilitiesMap, IData facilityIData) {
        IDataCursor facilityCursor = facilityIData.getCursor();
        String facCode = IDataUtil.getString(facilityCursor, KEY_FAC_CODE);
        LoggerSettings.LoggerFacility facility = new LoggerSettings.LoggerFacility();
        facility.setFacilityCode(facCode);
        facility.setFacilityDescription(IDataUtil.getString(facilityCursor, KEY_FAC_DESC));
        facility.setLogLevel(IDataUtil.getString(facilityCursor, KEY_THRESHOLD));
        facilitiesMap.put(facCode, facility);
    }

    /**
     * Turns one map entry into setSettings strings. A key matching a LoggerFacilityGroup name,
     * ignoring case, expands to one string per member facility; any other key is used as is. For
     * component YAI, runtime_facility with DEBUG gives YAI.0101=DEBUG through YAI.0105=DEBUG,
     * while key abc with ERROR gives YAI.abc=ERROR.
     */
    private void addToFacilityLogLevelList(Map.Entry<String, Level> entry, String componentCode, Collection<String> facilityLogLevelList) {
        // The group name list is rebuilt on every call and compared against the upper-cased key.
        List<String> loggerFacilityGroups = Arrays.stream(LoggerSettings.LoggerFacilityGroup.values()).map(LoggerSettings.LoggerFacilityGroup::name).collect(Collectors.toList());
        if (loggerFacilityGroups.contains(entry.getKey().toUpperCase())) {
            // If it is about the facility group, then add all member facilities to the list with same log level
            Collection<String> facilities = LoggerSettings.LoggerFacilityGroup.valueOf(entry.getKey().toUpperCase()).getFacilities();
            Optional.ofNullable(facilities).ifPresent(list -> {
                List<String> collect = list.stream().map(v -> componentCode + "." + v + "=" + entry.getValue().name()).collect(Collectors.toList());
                facilityLogLevelList.addAll(collect);
            });
        } else {
            facilityLogLevelList.add(componentCode + "." + entry.getKey() + "=" + entry.getValue().name());
        }
    }

}
