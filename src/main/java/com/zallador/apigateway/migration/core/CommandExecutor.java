/*
 * Base class of the migration commands: it holds the ReportData a command fills and provides the
 * console banners and the argument echo every subclass prints. Subclasses implement execute,
 * printing the banner and arguments first. The entry point calls printEndBanner after execute,
 * even when it failed.
 */
package com.zallador.apigateway.migration.core;

import com.zallador.apigateway.migration.ReportData;
import com.zallador.apigateway.migration.logger.ConsoleLogger;

import java.util.Date;

public abstract class CommandExecutor {

    /**
     * Set by the factory when the command is created; APIGWConfCommandExecutor reads it back for
     * its summary.
     */
    private ReportData reportData;

    public CommandExecutor(ReportData reportData) {
        this.reportData = reportData;
    }

    /**
     * args is the full command line including the command name at index 0; returns true only on
     * success, which the entry point turns into the process exit status.
     */
    public abstract boolean execute(String[] args) throws Exception;

    /**
     * Returns an empty string here; the help text the tool prints comes from
     * MigrationCore.printUsage instead.
     */
    public String usage() {
        return "";
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    protected void printBanner() {
        ConsoleLogger.log("################################################################################");
        ConsoleLogger.log("########################### Software AG ########################################");
        ConsoleLogger.log("################### API Gateway - Migration tool ###############################");
        ConsoleLogger.log("################################################################################");
        ConsoleLogger.log("Migration process started at : " + new Date());

        ConsoleLogger.log("User input");
    }

    /**
     * Called from the entry point's finally block, so it runs after failures as well; subclasses
     * may print a summary before calling it.
     */
    protected void printEndBanner() {
        ConsoleLogger.log("Migration process finished at : " + new Date());
        ConsoleLogger.log("################################################################################");
        ConsoleLogger.log("################################################################################");
    }

    protected void printArguments(String[] args) {
        // A null or empty array prints nothing; otherwise all tokens are echoed joined by single
        // spaces.
        if (args != null) {
            if(args.length > 0) {
                ConsoleLogger.log(String.join(" ", args));
            }
        }
    }
}
