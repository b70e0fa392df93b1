/*
 * Gathers the string keys and fixed values that configuration code uses to name listener types,
 * port and license entries, store collections and configuration sections, plus one lookup from
 * collection keys to their id-list keys. All members are static, and the private constructor
 * blocks creating instances.
 */
package com.zallador.apigateway.config.models;

import java.util.HashMap;

public class ConfigurationConstants {

    private ConfigurationConstants() {

    }

    public static final String DIAGNOSTIC_PORT_LISTENER_TYPE = "Diagnostic";

    public static final String HTTPGLOBAL_IP_ACCESS_MODE_PORT_LISTENER_TYPE = "HTTPGlobalIPAccessMode";

    public static final String LISTENER_TYPE_KEY = "listenerType";

    public static final String PROXY_PORT_KEY = "proxyPort";

    public static final String PORT_KEY = "port";

    public static final String INTERNAL_PORT_KEY = "internalPortKey";
    public static final String PROXY_PORT_LISTENER_KEY = "proxyPortKey";
    public static final String REVINVOKE_LISTENER_TYPE_KEY = "revinvoke";
    public static final String REVINVOKEINTERNAL_LISTENER_TYPE_KEY = "revinvokeinternal";

    public static final String LICENSE_KEY = "license";
    public static final String LICENSE_FILE_KEY = "licenseFile";
    public static final String API_GATEWAY_LICENSE_PATH_KEY = "APIGatewayLicensePath";
    public static final String TERRA_COTTA_LICENSE_PATH_KEY = "TerraCottaLicensePath";
    public static final String TERRA_COTTA_LICENSE_FILE_KEY = "terraCottaLicenseFile";
    public static final String LICENSE_UPDATE_IS_SUCCESS_KEY = "isSuccess";

    /**
     * A String constant, not a Boolean, so comparisons against it must be string comparisons such
     * as equals.
     */
    public static final String TRUE = "true";

    public static final String PORTS_KEY = "ports";

    public static final String LISTENERS = "listeners";

    public static final String PORT_ENABLED_KEY = "enabled";

    public static final String PORT_PRIMARY_KEY = "primary";

    public static final String PORTS_MESSAGE_KEY = "message";

    public static final String PORT_STATUS_KEY = "status";

    public static final String PORT_PRIMARY_LISTENER = "primaryListener";

    public static final String REQUEST_SERVICE_STATUS = "requestServiceStatus";

    public static final String KEYSTORE_KEY = "keystores";

    public static final String TRUSTSTORE_KEY = "truststores";

    public static final String APIGW_KEY = "apigw";

    public static final String RESTART_REQUIRED_KEY = "restartRequired";

    /**
     * These id-list keys are paired with the store and port keys through CONF_ID_KEY_MAP below.
     */
    public static final String KEYSTORE_IDS = "keystore_ids";
    public static final String TRUSTSTORE_IDS = "truststore_ids";
    public static final String PORTS_IDS = "ports_ids";

    public static final String ELASTICSEARCH_KEY = "elasticsearch";
    public static final String IS_BASE_URL_KEY = "isBaseURL";
    public static final String KIBANA_KEY = "kibana";
    public static final String FILEBEAT_KEY = "filebeat";
    public static final String CLUSTER_KEY = "cluster";
    public static final String SETTINGS = "settings";
    public static final String LOG_CONFIG = "logConfig";

    public static final String ALIASES_KEY = "aliases";

    /**
     * The static block fills this map once when the class loads, so it is complete before any
     * caller can read it. get(KEYSTORE_KEY) returns "keystore_ids" and get(PORTS_KEY) returns
     * "ports_ids". Any other key, such as "cluster", returns null. The map is a public, mutable
     * HashMap, so a put from any caller changes it for all readers.
     */
    public static final HashMap<String, String> CONF_ID_KEY_MAP = new HashMap<>();
    static {
        CONF_ID_KEY_MAP.put(KEYSTORE_KEY, KEYSTORE_IDS);
        CONF_ID_KEY_MAP.put(TRUSTSTORE_KEY, TRUSTSTORE_IDS);
        CONF_ID_KEY_MAP.put(PORTS_KEY, PORTS_IDS);
    }

}
