package com.zallador.pg.common;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.BaseUtils;

/**
 * Reads the "extended" settings of the gateway and checks the values saved for them.
 */
public final class ExtendedSettingsUtils {

    public static final String EXTENDED = "extended";

    public static final String API_KEY_HEADER = "apiKeyHeader";

    public static final String DEFAULT_API_KEY_HEADER = "x-Gateway-APIKey";

    public static final String ENABLE_HOT_DEPLOY = "enableHotDeploy";

    public static final String WSDL_PORT_LAYOUT = "wsdlPortLayout";

    public static final String OVERWRITE_USERS_SAME_LOGIN_ID = "overwriteUsersWithSameLoginId";

    public static final String APPMESH_MICROGATEWAY_LOG_LEVEL = "appmeshMicrogatewayLogLevel";

    public static final String DEFAULT_APPMESH_MICROGATEWAY_LOG_LEVEL = "INFO";

    /**
     * Settings that must hold a whole number of zero or more.
     */
    private static final Set<String> NUMERIC_SETTINGS = new HashSet<>(Arrays.asList("eventsRefreshInterval",
            "transformerPoolSize", "apig_MENConfiguration_tickInterval", "maxWindowSize",
            "apig_schemaValidationPoolSize", "apiDocumentsUploadSizeLimitInMB", "maxBackupsLimit",
            "pg.endpoint.connectionTimeout", "pg.endpoint.readTimeout", "defaultSearchResultSize",
            "maxAllowedZipFileSize", "maxRegexLengthInSearchQuery", "pgmen.quotaSurvival.interval",
            "events.collectionQueue.size", "events.reportingQueue.size", "events.collectionPool.minThreads",
            "events.collectionPool.maxThreads", "events.reportingPool.minThreads",
            "events.reportingPool.maxThreads", "clusterNotifierCacheStaleInterval"));

    /**
     * Settings that must be "true" or "false".
     */
    private static final Set<String> BOOLEAN_SETTINGS = new HashSet<>(Arrays.asList(ENABLE_HOT_DEPLOY,
            "pg_xslt_enableDOM", "pg_oauth2_isHTTPS", "pg_JWT_isHTTPS", "pg_OpenID_isHTTPS",
            "allowExceedMaxWindowSize", "portClusteringEnabled", "apig_rest_service_redirect",
            "strictResourceMatching", "disableRemoteEntityReference", "allowEGInvokeOnly", "enableImportBackup",
            "retainResponseStatus", "return408ForConnectionTimeout", "transferEncodingChunked_handleAsStream",
            "xmlToJSONConversion_keepString", "storeBinaryPayloadInEvents",
            "pg.security.honourPortAccessModeSettings", OVERWRITE_USERS_SAME_LOGIN_ID));

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ExtendedSettingsUtils.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);

    private ExtendedSettingsUtils() {
    }

    /**
     * @return the extended setting as text; "" when it is not set
     */
    public static String getExtendedConfigurationStringValue(String key) {
        Object value = BaseUtils.getConfigurationPropertyValue(EXTENDED, key);
        return value == null ? "" : value.toString();
    }

    /**
     * @return the header the API key is read from (x-Gateway-APIKey unless set)
     */
    public static String getApiKeyHeader() {
        String header = getExtendedConfigurationStringValue(API_KEY_HEADER).trim();
        return header.isEmpty() ? DEFAULT_API_KEY_HEADER : header;
    }

    /**
     * @return true when APIs are redeployed in place when updated (off unless set)
     */
    public static boolean isHotDeploymentEnabled() {
        return Boolean.parseBoolean(getExtendedConfigurationStringValue(ENABLE_HOT_DEPLOY).trim());
    }

    /**
     * @return the layout of the ports of the WSDL the gateway serves ("service-port",
     *         "service-only" or "mediator-comp"); "" when not set
     */
    public static String getWsdlPortLayout() {
        return getExtendedConfigurationStringValue(WSDL_PORT_LAYOUT).trim();
    }

    /**
     * @return true (the default) when an import overwrites users that have the same login id
     */
    public static boolean isOverwriteUsersSameLoginId() {
        String value = getExtendedConfigurationStringValue(OVERWRITE_USERS_SAME_LOGIN_ID).trim();
        return value.isEmpty() || Boolean.parseBoolean(value);
    }

    /**
     * @return the log level given to the microgateways of the app mesh (INFO unless set)
     */
    public static String getAppmeshMicrogatewayLogLevel() {
        String level = getExtendedConfigurationStringValue(APPMESH_MICROGATEWAY_LOG_LEVEL).trim();
        return level.isEmpty() ? DEFAULT_APPMESH_MICROGATEWAY_LOG_LEVEL : level;
    }

    /**
     * Checks a value about to be saved for an extended setting: numeric settings take a whole
     * number of zero or more and switches take true or false; an empty value (unset) is always
     * accepted.
     *
     * @throws BadRequestException when the value does not fit the setting
     */
    public static void validatePropertyAtSave(Map.Entry<String, String> entry) {
        String key = entry.getKey();
        String value = entry.getValue() == null ? "" : entry.getValue().trim();
        if (key == null || value.isEmpty()) {
            return;
        }
        if (NUMERIC_SETTINGS.contains(key)) {
            boolean valid;
            try {
                valid = Long.parseLong(value) >= 0;
            } catch (NumberFormatException e) {
                valid = false;
            }
            if (!valid) {
                throw invalid(key, value);
            }
        } else if (BOOLEAN_SETTINGS.contains(key) && !"true".equalsIgnoreCase(value)
                && !"false".equalsIgnoreCase(value)) {
            throw invalid(key, value);
        }
    }

    private static BadRequestException invalid(String key, String value) {
        LOG_RES.logger().info("0005.0150", new Object[] { key, value });
        return new BadRequestException(LOG_RES.getLocalizedMessage("0005.0150", key, value));
    }
}
