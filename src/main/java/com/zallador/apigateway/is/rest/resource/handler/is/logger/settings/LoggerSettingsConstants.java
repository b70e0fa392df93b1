/*
 * Shared string constants for logger settings: PROP_ names for properties such as the NotifyData
 * key, and the IS service namespaces, service names and pipeline field names that
 * ISLoggerSettingsManager reads and writes.
 */
package com.zallador.apigateway.is.rest.resource.handler.is.logger.settings;

public interface LoggerSettingsConstants {
    //---------------------------
    // Properties for the logger
    //---------------------------

    String PROP_COMPONENT_CODE = "componentCode";
    String PROP_FACILITY = "facilityId";
    String PROP_LOG_LEVEL = "logLevel";
    String PROP_FAC_THRESHOLD = "facilityLogLevel";
    String PROP_COMP_DESC = "componentDescription";
    String PROP_COMP_LOG_LEVEL = "componentLogLevel";
    String PROP_FACILITIES = "facilities";
    String PROP_FAC_DESC = "facilityDescription";
    /**
     * The NotifyData property that notifyUpdate checks for a LoggerSettings object.
     */
    String PROP_LOGGER_SETTINGS = "loggerSettings";
    String PROP_STATUS = "status";

    //---------------------------
    // Logger Service Constants
    //---------------------------

    String COMPONENT_CODE_YAI = "YAI";
    String NS_WM_SERVER_QUERY = "wm.server.query";
    String SVC_GET_SERVER_LOG_SETTINGS = "getServerLogSettings";
    String NS_WM_SERVER_ADMIN = "wm.server.admin";
    String SVC_SET_SETTINGS = "setSettings";
    /**
     * Components is an array whose entries carry CompCode, CompDesc, Threshold and a Facs array of
     * FacCode, FacDesc and Threshold.
     */
    String KEY_COMPONENTS = "Components";
    String KEY_COMP_CODE = "CompCode";
    String KEY_COMP_DESC = "CompDesc";
    String KEY_THRESHOLD = "Threshold";
    String KEY_FACILITIES = "Facs";
    String KEY_FAC_CODE = "FacCode";
    String KEY_FAC_DESC = "FacDesc";
    String KEY_DEBUG_LEVEL = "DebugLevel";
    String KEY_LOG_SETTINGS = "logSettings";
    String KEY_ACTION = "action";
    String ACTION_CHANGE = "change";
    /**
     * Field holding the component.facility=LEVEL strings sent to setSettings.
     */
    String KEY_FACILITY_LIST = "facilityList";
    String KEY_MESSAGE = "message";
}
