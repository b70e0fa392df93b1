/*
 * Command-line entry point of the migration tool. A static initialiser first points Log4j at the
 * log4j2.properties resource on the classpath. main then builds an instance and calls run. run
 * prints usage for no arguments or a help keyword, and otherwise asks CommandExecutorFactory for
 * the executor named by the first argument and calls its execute with all arguments. Exceptions
 * are reported and swallowed, the end banner is printed whenever an executor was created, and any
 * outcome other than a true result ends the process with status 1.
 */
package com.zallador.apigateway.migration.core;

import com.zallador.apigateway.migration.ReportData;
import com.zallador.apigateway.migration.logger.ConsoleLogger;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Entry point of the API Gateway migration tool. Dispatches the command given
 * as the first argument to the matching command executor.
 */
public final class MigrationCore {
    /**
     * Assigned only at the end of the static block, after the logging configuration has been
     * switched.
     */
    static Logger logger = null;

    static {
        // If log4j2.properties is missing from the classpath, getResource returns null and the
        // toURI call fails during class initialisation; a URISyntaxException is only printed and
        // the default configuration is kept.
        LoggerContext context = (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false);

        try {
            context.setConfigLocation(MigrationCore.class.getClassLoader().getResource("log4j2.properties").toURI());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        logger = LogManager.getLogger(MigrationCore.class);
    }

    private MigrationCore() {

    }

    private void run(String[] args) {
        CommandExecutor commandExecutor = null;
        boolean execute = false;
        try {
            // Help keywords are matched exactly and case sensitively, and only in the first
            // position; "migrate datastore --help" is passed on to the datastore command.
            List<String> helpParams = Arrays.asList("help", "-help", "--help", "usage", "-usage", "--usage");
            if (args.length == 0 || helpParams.contains(args[0])) {
                printUsage();
                // Returning from inside try still runs the finally block; execute is still false
                // there, so printing usage also exits with status 1, and no end banner is printed
                // because no executor exists.
                return;
            }

            String command = args[0];

            ReportData reportData = new ReportData();
            // An unknown command makes the factory throw IllegalArgumentException, which is
            // handled by the catch below.
            commandExecutor = CommandExecutorFactory.getCommandExecutor(command, reportData);
            execute = commandExecutor.execute(args);
        } catch (Exception e) {
            // The console gets only the message while the log gets the full stack trace; execute
            // stays false, so the finally block still exits with status 1.
            ConsoleLogger.log("Exception thrown during migration operation. Exiting the operation. " + e.getMessage());
            logger.error("Exception thrown during migration operation. Exiting the operation. ", e);
            return;
        } finally {
            // The end banner is printed after a failed command too, as long as the factory
            // returned an executor.
            if (commandExecutor != null) {
                commandExecutor.printEndBanner();
            }

            // exit with a failure status when the command did not succeed
            if (!execute) {
                System.exit(1);
            }
        }
    }

    /**
     * Writes directly to standard output rather than through ConsoleLogger; some options the
     * executors accept, such as -cloud, -cloudMigrationHandler and the datastore -backup, are not
     * listed here.
     */
    private void printUsage() {
        System.out.println("This tool is to migrate API Gateway from 10.1 ");
        System.out.println();
        System.out.println("Usage:migrate.[bat|sh] [command] [options]");
        System.out.println("Commands");
        System.out.println("\t" + "datastore" + " -  This command is used to migrate old data store to new data store.  ");
        System.out.println("\t   Options");
        System.out.println("\t\t-dstoreSrc" + "\t" + "old data store connection property file.");
        System.out.println();
        System.out.println("\t" + "apigateway" + " - This command is used to migrate old API Gateway to new API Gateway.  ");
        System.out.println("\t   Options");
        System.out.println("\t\t-srcDir" + " \t"
                + "Full path to root directory of old Integration Server installation.");
        System.out.println("\t\t-srcFile" + "\t"
                + "Full path to ZIP file containing old Integration Server installation.");
        System.out.println("\t\t-instanceName" + "\t" + "Name of instance to migrate.");
        System.out.println();
        System.out.println("\t" + "clean" + " - This command is used to clear the datastore. ");
        System.out.println("\t   Options");
        System.out.println("\t\t-backup" + "\t\t" + "Specifies whether clean command should take backup prior to running. Default value is true.");
        System.out.println("\t\t-deleteIndices" + "\t" + "Specifies whether clean command should delete all indices when cleaning. If false it will only delete the data. Default value is true.");
        System.out.println();
        System.out.println("\t" + "reindex" + " -  This command is used to reindex from old Event Data Store/Elasticsearch to new.  ");
        System.out.println("\t   Options");
        System.out.println("\t\t-indicesType" + "\t\t" + "The type of indices. Possible values are core and runtime. Default value is core.");
        System.out.println("\t\t-sourceESHostUrl" + "\t" + "Source Event Data Store/Elasticsearch URL.");
        System.out.println("\t\t-sourceESUsername" + "\t" + "Source Event Data Store/Elasticsearch username, which will be used in basic auth for HTTP connection");
        System.out.println("\t\t-sourceESPassword" + "\t" + "Source Event Data Store/Elasticsearch password, which will be used in basic auth for HTTP connection");
        System.out.println();
        System.out.println("\t" + "transform" + " -  This command is used to transform the assets in the new Event Data Store/Elasticsearch.  ");
        System.out.println();
    }

    public static void main(String[] args) {
        // remove commons logging
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");

        // run is an instance method on a private constructor, so main is the only way in from
        // outside this class.
        MigrationCore migration = new MigrationCore();
        migration.run(args);
    }
}
