/*
 * Maps the first command-line token to the command executor that handles it, giving each the same
 * ReportData.
 */
package com.zallador.apigateway.migration.core;

import com.zallador.apigateway.migration.ReportData;

public class CommandExecutorFactory {

    public static CommandExecutor getCommandExecutor(String command, ReportData data) {
        // The match is exact and case sensitive, so "Clean" is rejected with
        // IllegalArgumentException; a null command makes the String switch throw
        // NullPointerException.
        switch (command) {
        case "datastore":
            return new DataStoreCommandExecutor(data);
        case "reindex":
            return new ReindexCommandExecutor(data);
        case "transform":
            return new TransformCommandExecutor(data);
        case "apigateway":
            return new APIGWConfCommandExecutor(data);
        case "clean":
            return new CleanCommandExecutor(data);
        default:
            throw new IllegalArgumentException("No Such command - " + command);
        }
    }
}
