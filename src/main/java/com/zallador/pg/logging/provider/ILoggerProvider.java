package com.zallador.pg.logging.provider;

/**
 * Gives the logging resources of a functional area (facility) of the gateway.
 */
public interface ILoggerProvider {

    /**
     * The functional areas the gateway logs under.
     */
    enum LoggingFacility {
        ADMINISTRATION,
        ALIAS_MANAGEMENT,
        APPLICATION_MANAGEMENT,
        APPROVAL,
        ARCHIVE_EXPORT_IMPORT,
        CACHING,
        CENTRASITE_DEPLOYMENT,
        CONFIGURATION,
        DATASPACE,
        GATEWAY_COMMONS,
        GATEWAY_IS,
        MEN,
        MEN_CACHE,
        MEN_EVENTS,
        MEN_PROCESSORS,
        MEN_RUNTIME,
        PACKAGE_MANAGEMENT,
        PAYLOAD_PROCESSING,
        PLAN_MANAGEMENT,
        POLICY_MANAGEMENT,
        PORTAL_CONFIGURATION,
        ROUTING,
        SERVICE_MANAGEMENT,
        STAGE_MANAGEMENT,
        TRANSPORT_LISTENERS,
        WEBSOCKET
    }

    ILoggingResources getLoggingResources(LoggingFacility facility);

    ILoggingResources getLoggingResources(Class c, LoggingFacility facility);
}
