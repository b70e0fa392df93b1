package com.zallador.apigateway.migration.logger;

import com.zallador.apigateway.migration.utils.MessagesProperties;
import com.zallador.apigateway.migration.utils.MigrationProperties;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider.LoggingFacility;

/**
 * Logging resources of the stand-alone migration tool: the gateway logger of the class, with
 * message texts taken from the tool's messages.properties when it has them.
 */
public class MigrationLoggerResources extends PGLoggingResources {

    private final MigrationProperties migrationProperties;
    private final MessagesProperties messagesProperties;

    public MigrationLoggerResources(Class<?> clazz, MigrationProperties migrationProperties,
            MessagesProperties messagesProperties) {
        super(clazz, LoggingFacility.GATEWAY_COMMONS);
        this.migrationProperties = migrationProperties;
        this.messagesProperties = messagesProperties;
    }

    public MigrationProperties getMigrationProperties() {
        return migrationProperties;
    }

    @Override
    public String getLocalizedMessage(String code, Object... args) {
        if (messagesProperties == null) {
            return super.getLocalizedMessage(code, args);
        }
        return messagesProperties.getMessage(code, args);
    }
}
