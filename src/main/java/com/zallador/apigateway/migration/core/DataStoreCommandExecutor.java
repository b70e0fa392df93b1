/*
 * Runs the datastore command, which migrates the old data store in direct mode using a source
 * connection properties file. execute requires at least one option and validates -dstoreSrc as a
 * readable ".properties" file. It builds a MigrationExecutor from that path and the shared
 * ReportData, initialises its connection handler and runs executeDataStoreMigration with the
 * backup flag. The context is captured before any work so the finally block can call
 * resetESPassToPlainText on it.
 */
package com.zallador.apigateway.migration.core;

import com.zallador.apigateway.migration.ReportData;
import com.zallador.apigateway.migration.handlers.MigrationHandlersUtil;
import com.zallador.apigateway.migration.logger.ConsoleLogger;

import java.io.File;

public class DataStoreCommandExecutor extends CommandExecutor {

    /**
     * An instance field rather than a local, so a second execute on the same object starts from
     * the value the previous call left.
     */
    private boolean backup = true;

    public DataStoreCommandExecutor(ReportData data) {
        super(data);
    }

    @Override
    public boolean execute(String[] args) throws Exception {
        printBanner();
        printArguments(args);
        String sourceConnectionProperty = null;

        // A bare "datastore" command is rejected outright; the bare command is treated as the
        // unsupported backup mode.
        if (args.length == 1) {
            throw new IllegalArgumentException("Backup mode of migration is not supported. Please use direct mode.");
        }

        if (args.length > 1) {

            // options
            for (int i = 1; i < args.length; i++) {
                if ("-dstoreSrc".equalsIgnoreCase(args[i])) {
                    i++;
                    if (i < args.length) {
                        sourceConnectionProperty = args[i];
                        File sourceConnectionFile = new File(sourceConnectionProperty);
                        // The file must exist, be readable, be a regular file and have a name
                        // ending in ".properties"; "source.txt" is rejected even if readable.
                        if (!sourceConnectionFile.exists() || !sourceConnectionFile.canRead()
                                || !sourceConnectionFile.isFile()
                                || !sourceConnectionFile.getName().endsWith(".properties")) {
                            throw new IllegalArgumentException("Not able to read - " + sourceConnectionProperty);
                        }
                        ConsoleLogger.log("Source Datastore Connection - " + sourceConnectionProperty);
                    } else {
                        // Unlike -backup, a trailing -dstoreSrc with no value is an error rather
                        // than being ignored.
                        throw new IllegalArgumentException("Missing value for -dstoreSrc");
                    }
                }
                // This is a separate if, so it also sees the token just consumed as the -dstoreSrc
                // value; that value must end in ".properties" and therefore never equals
                // "-backup".
                if ("-backup".equalsIgnoreCase(args[i])) {
                    i++;
                    if (i < args.length) {
                        backup = Boolean.valueOf(args[i]);
                        ConsoleLogger.log("backup - " + backup);
                    }

                }

            }
        }
        MigrationContext context = null;
        try {
            // Without -dstoreSrc, sourceConnectionProperty is still null here and is passed as is.
            MigrationExecutor executor = new MigrationExecutor(sourceConnectionProperty, getReportData());
            context = executor.getCtx();
            executor.initializeConnectionHandler();
            return executor.executeDataStoreMigration(backup).getSuccess();
        } finally {
            // context is null only if the MigrationExecutor constructor threw; getCtx is called
            // before initializeConnectionHandler so a failure there still triggers the reset.
            if (context != null) {
                MigrationHandlersUtil.resetESPassToPlainText(context);
            }
        }
    }
}
