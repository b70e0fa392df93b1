/*
 * Parses the options of the API Gateway configuration migration command and passes them to a
 * MigrationExecutor, which performs the migration from an Integration Server source directory or
 * ZIP file. execute(String[]) prints the banner and arguments, then reads flag/value pairs. It
 * validates source paths as it goes and calls the protected execute overload with the chosen
 * source. printEndBanner is overridden to print one line per ReportData entry before the shared
 * footer. The ReportData given to the constructor is the one handed to the MigrationExecutor, so
 * its entries are what the summary prints.
 */
package com.zallador.apigateway.migration.core;

import com.zallador.apigateway.migration.ReportData;
import com.zallador.apigateway.migration.Result;
import com.zallador.apigateway.migration.logger.ConsoleLogger;
import com.zallador.pg.utils.CollectionUtils;

import java.io.File;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class will handle the API Gateway Configuration migration.
 *
 */
public class APIGWConfCommandExecutor extends CommandExecutor {

    public APIGWConfCommandExecutor(ReportData reportData) {
        super(reportData);
    }

    Logger logger = LogManager.getLogger(APIGWConfCommandExecutor.class);

    /**
     * This method will handle the migration of API Gateway configuration and
     * assets from the old Integration Server installation given either as a
     * directory (-srcDir) or as a ZIP file (-srcFile).
     *
     * @param args
     *            command line input string array
     * @return true when migration was successful, false otherwise
     * @throws Exception
     *             if an error occurs
     */
    @Override
    public boolean execute(String[] args) throws Exception {
        // The banner is printed before any option is checked, so it appears even when a bad path
        // later raises IllegalArgumentException.
        printBanner();
        String srcFile = "";
        String srcDir = "";
        String instanceName = "default";
        boolean isCloud = false;
        String cloudMigrationHandler = null;
        printArguments(args);
        // args[0] is the command name itself, so options start at index 1; with only the command,
        // every option keeps its default ("default" instance, isCloud false, no source).
        if (args.length > 1) {

            // options
            for (int i = 1; i < args.length; i++) {
                if ("-srcFile".equalsIgnoreCase(args[i])) {
                    // Each recognised flag consumes the following token as its value by advancing
                    // i; a flag given as the last token has no value and is silently ignored.
                    i++;
                    if (i < args.length) {
                        srcFile = args[i];
                        File isBackupFile = new File(srcFile);
                        // The path must exist, be readable and be a regular file; otherwise the
                        // exception propagates out of execute and no migration starts.
                        if (!isBackupFile.exists() || !isBackupFile.canRead() || !isBackupFile.isFile()) {
                            throw new IllegalArgumentException("Not able to read - " + srcFile);
                        }
                        ConsoleLogger.log("IS Source backup File - " + srcFile);
                    }

                } else if ("-srcDir".equalsIgnoreCase(args[i])) {
                    i++;
                    if (i < args.length) {
                        srcDir = args[i];
                        File isSourceDir = new File(srcDir);
                        if (!isSourceDir.exists() || !isSourceDir.canRead() || !isSourceDir.isDirectory()) {
                            throw new IllegalArgumentException("Not able to read - " + srcDir);
                        }
                        ConsoleLogger.log("IS Source dir - " + srcDir);
                    }
                } else if ("-instanceName".equalsIgnoreCase(args[i])) {
                    i++;
                    if (i < args.length) {
                        // Unlike the source options, the instance name is not validated; any token
                        // after the flag is taken.
                        instanceName = args[i];
                        ConsoleLogger.log("Old Instance name  - " + instanceName);
                    }
                } else if ("-newInstanceName".equalsIgnoreCase(args[i])) {
                    i++;
                    if (i < args.length) {
                        // the new instance name is only logged, not used
                        ConsoleLogger.log("New Instance name - " + args[i]);
                    }
                } else if ("-cloud".equalsIgnoreCase(args[i])) {
                    i++;
                    if (i < args.length) {
                        // Boolean.parseBoolean yields true only for "true" in any letter case;
                        // "yes" or "1" give false.
                        isCloud = Boolean.parseBoolean(args[i]);
                        ConsoleLogger.log("Is Cloud - " + isCloud);
                    }
                } else if ("-cloudMigrationHandler".equalsIgnoreCase(args[i])) {
                    i++;
                    if (i < args.length) {
                        cloudMigrationHandler = args[i];
                        ConsoleLogger.log("Cloud Migration handler file - " + cloudMigrationHandler);
                    }
                }

            }
        }
        // A missing source only produces a warning; execution continues and an empty string
        // reaches the MigrationExecutor.
        if (CollectionUtils.eitherNullOrEmpty(srcFile) && CollectionUtils.eitherNullOrEmpty(srcDir)) {
            logger.warn("options -srcFile/-srcDir is not provided");
        }

        // srcDir wins when both are given: "-srcFile old.zip -srcDir /opt/is" passes "/opt/is". If
        // neither is given, srcFile's empty string is passed.
        return execute("".equals(srcDir) ? srcFile : srcDir, instanceName, isCloud, cloudMigrationHandler);
    }

    /**
     * Protected so the parsed values can be run without going through argument parsing; the
     * executor shares this command's ReportData, which is what printEndBanner later reads.
     */
    protected boolean execute(String isSource, String instanceName, boolean isCloud, String cloudMigrationHandler)
            throws Exception {
        MigrationExecutor migrationExecutor = new MigrationExecutor(isSource, instanceName, null, getReportData(),
                isCloud, cloudMigrationHandler);
        return migrationExecutor.execute();
    }

    @Override
    protected void printEndBanner() {
        // Without report data only the base footer is printed; otherwise each entry is printed as
        // key, status and logs separated by tabs, before the footer.
        if (getReportData() != null) {
            logger.info("API Gateway Migration summary");
            for (Map.Entry<String, Result> entry : getReportData().getData().entrySet()) {
                logger.info(entry.getKey() + "\t" + entry.getValue().getStatus() + "\t" + entry.getValue().getLogs());
            }
        }
        super.printEndBanner();
    }
}
