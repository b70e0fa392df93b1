package com.zallador.apigateway.migration.utils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.pg.logging.PGLogger;

/**
 * Texts of the migration tool's message codes, read from messages.properties where the
 * installation has one (looked up like migration.properties). A code without a text is shown as
 * the code followed by its arguments.
 */
public class MessagesProperties {

    public static final String FILE_NAME = "messages.properties";

    private final Properties messages;

    public MessagesProperties(MigrationContext ctx) throws IOException {
        this.messages = MigrationProperties.load(ctx == null ? null : ctx.getPkgDestLoc(), FILE_NAME);
    }

    public String getMessage(String code, Object... args) {
        String text = code == null ? null : messages.getProperty(code);
        if (text == null) {
            return PGLogger.format(code, args);
        }
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
