/*
 * Runs the clean command, which empties the destination data store, optionally taking a backup
 * first and optionally deleting the indices themselves. It reads -backup and -deleteIndices, both
 * defaulting to true, and then initialises a MigrationExecutor context. It passes both flags to
 * cleanElasticsearch. The context is captured before the clean runs so the finally block can
 * always call resetESPassToPlainText on it.
 */
package com.zallador.apigateway.migration.core;

import com.zallador.apigateway.migration.ReportData;
import com.zallador.apigateway.migration.handlers.MigrationHandlersUtil;
import com.zallador.apigateway.migration.logger.ConsoleLogger;

/**
 * This class will handle the cleaning of Datastore of destination.
 *
 */
public class CleanCommandExecutor extends CommandExecutor {

    public CleanCommandExecutor(ReportData reportData) {
        super(reportData);

    }

    @Override
    public boolean execute(String[] args) throws Exception {
        printBanner();
        printArguments(args);
        boolean backup = true;
        boolean deleteIndices = true;
        if (args.length > 1) {

            // options
            for (int i = 1; i < args.length; i++) {
                if ("-backup".equalsIgnoreCase(args[i])) {
                    i++;
                    if (i < args.length) {
                        // Boolean.valueOf uses the same rule as parseBoolean: only "true" in any
                        // case gives true.
                        backup = Boolean.valueOf(args[i]);
                        ConsoleLogger.log("backup - " + backup);
                    }

                } else if ("-deleteIndices".equalsIgnoreCase(args[i])) {
                    i++;
                    if (i < args.length) {
                        deleteIndices = Boolean.parseBoolean(args[i]);
                        ConsoleLogger.log("deleteIndices - " + deleteIndices);
                    }
                }

            }
        }
        // Only backup changes the message; deleteIndices is logged separately above.
        String stmt = "The Clean command will "
                + ((backup) ? " backup the indices first and then " : "")
                + "delete indices from the configured data store in the destination";
        ConsoleLogger.log(stmt);
        MigrationContext context = null;
        try {
            MigrationExecutor executor = new MigrationExecutor();
            // initializeContext must run before getCtx, otherwise there is no context to hand to
            // the reset in the finally block.
            executor.initializeContext(null);
            context = executor.getCtx();
            return executor.cleanElasticsearch(backup, deleteIndices).getSuccess();
        } finally {
            // context stays null when the executor constructor or initializeContext throws, and
            // then no reset is attempted.
            if (context != null) {
                MigrationHandlersUtil.resetESPassToPlainText(context);
            }
        }
    }
}
