/*
 * Gives each kind of cluster notification a fixed manager name string. The constructor stores that
 * string in a final field, toString hands it out, and fromString turns a received string back into
 * a constant by scanning every constant for an exact match. The enum holds no other state, so the
 * mapping is fixed once the class loads.
 */
package com.zallador.apigateway.core.cluster;

/**
 * Add for new notifier operation
 *
 */
public enum NotifierType {
    /**
     * Each constant carries the manager name sent with a notification. The names differ in case
     * and style, for example "kerberossettingsmanager" and "access_control_list_manager", so match
     * them exactly.
     */
    API_MANAGER("apiManager"),
    APPLICATION_MANAGER("applicationManager"),
    POLICY_MANAGER("policyManager"),
    POLICY_ACTION_MANAGER("policyActionManager"),
    PACKAGE_MANAGER("packageManager"),
    PLAN_MANAGER("planManager"),
    CONFIGURATION_MANAGER("configurationManager"),
    PORTALGATEWAY("portalGatewayManager"),
    CREDENTIAL_MANAGER("credentialManager"),
    ALIAS_MANAGER("aliasManager"),
    ASSERTION_MANAGER("assertionManager"),
    PORT_MANAGER("portManager"),
    USER_MANAGER("userManager"),
    GROUP_MANAGER("groupManager"),
    KERBEROSSETTINGS_MANAGER("kerberossettingsmanager"),
    ACCESSPROFILE_MANAGER("accessProfileManager"),
    STAGE_MANAGER("stageManager"),
    /**
     * Both constants on this line are ordinary members, and values() lists them in declaration
     * order like the rest.
     */
    SEARCH_QUERY_MANAGER("searchQueryManager"), PROMOTION_MANAGER("promotionManager"),
    PROMOTION_SET_MANAGER("promotionSetManager"),
    ROLLBACK_MANAGER("rollbackManager"),
    PROXY_BYPASS_MANAGER("proxyBypassManager"),
    OUTBOUNDPROXYSETTINGS_MANAGER("outboundProxySettingsManager"),
    URL_ALIASES_MANAGER("urlAliasesManager"),
    KEY_STORE_MANAGER("keyStoreManager"),
    TRUSTSTORE_MANAGER("trustStoreManager"),
    PASSMAN_MANAGER("passmanManager"),
    IS_PACKAGES_MANAGER("isPackagesManager"),
    API_DOCUEMNT("apiDocumentManager"),
    QUOTA_ACCUMULATOR_MANAGER("quotaAccumulatorManager"),
    REGISTERED_APPLICATION_MANAGER("registeredApplicationManager"),
    PUBLISH_INFO_MANAGER("publishInfoManager"),
    TEST("test"),
    STRATEGY_MANAGER("strategyManager"),
    SOLUTION_MANAGER("solutionManager"),
    OAUTH2SCOPE_MANAGER("oauth2ScopeManager"),
    GATEWAY_SCOPE_MANAGER("gatewayScopeManager"),
    JNDI_SETTINGS_MANAGER("jndiSettingsManager"),
    JMS_SETTINGS_MANAGER("jmsSettingsManager"),
    JMS_TRIGGER_MANAGER("jmsTriggerManager"),
    JMS_WEBSERVICE_ENDPOINT("jmsWebserviceEndpointManager"),
    MICRO_GATEWAY_MANAGER("microGatewayManager"),
    ACCESS_CONTROL_LIST_MANAGER("access_control_list_manager"),
    RULE_MANAGER("ruleManager"),
    DASHBOARD_MANAGER("dashboardManager"),
    MEDIATOR_TRACE_SPAN_MANAGER("mediatorTraceSpanManager"),
    REQUEST_RESPONSE_TRACE_SPAN_MANAGER("requestResponseTraceSpanManager"),
    SERVER_LOG_TRACE_SPAN_MANAGER("serverLogTraceSpanManager"),
    SUBSCRIPTION_MANAGER("subscriptionManager"),
    WEBHOOK_MANAGER("webhookManager"),
    DATASPACE_MANAGER("dataspaceManager"),
    TRACE_SPAN_MANAGER("traceSpanManager"),
    CLUSTER_PERSISTENCE_MANAGER("clusterPersistenceManager"),
    LOGGER_SETTINGS_MANAGER("loggerSettingsManager"),
    MIGRATION_MANAGER("migrationManager"),
    ES_DATASTORE_HANDLER("esDataStoreHandler"),
    RUN_INITIALIZER_TASK("runInitializerTask"),
    SET_QUIESCE_MODE_TASK("setQuiesceModeTask"),
    QUOTA_ACC_PREPROCESSOR_TASK("quotaAccPreprocessorTask"),
    QUOTA_ACC_POSTPROCESSOR_TASK("quotaAccPostprocessorTask");

    /**
     * Final and set only by the constructor; fromString reads it directly rather than through
     * toString.
     */
    private final String type;

    /**
     * Enum constructors are implicitly private, so the constants listed above are the only
     * instances.
     */
    NotifierType(String value) {
        type = value;
    }

    /**
     * Returns the manager name, not the constant name, so ALIAS_MANAGER gives "aliasManager".
     * NotifyData.getType exposes this value.
     */
    @Override
    public String toString() {
        return type;
    }

    /**
     * The constant whose manager name is the given value (the reverse of toString), or null.
     */
    public static NotifierType fromString(String value) {
        // values() returns a fresh copy of the constant array on each call, and the scan is
        // linear, stopping at the first match.
        for (NotifierType notifierType : values()) {
            // Calling equals on the stored name means a null value never matches, and the
            // comparison is case-sensitive: "AliasManager" finds nothing, while "aliasManager"
            // finds ALIAS_MANAGER.
            if (notifierType.type.equals(value)) {
                return notifierType;
            }
        }
        // Reached for null or any unknown name, so callers must check the result before using it,
        // for example before a switch, which would throw on null.
        return null;
    }
}
