/*
 * Mirrors text messages to standard output and to an appending console.log in the working
 * directory, through a lazily created MultipleOutputStream held in static fields. log opens the
 * stream on first use. closeConsoleLogger closes it and clears loggerFile so that the next log
 * opens it again. If opening fails, messages go to System.out only.
 */
package com.zallador.apigateway.migration.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class ConsoleLogger {
    static Logger logger = Logger.getLogger(ConsoleLogger.class);
    private static File loggerFile = null;
    private static MultipleOutputStream multiOut = null;

    /**
     * An exception after loggerFile is set leaves multiOut null while loggerFile is not, so log
     * stops retrying and prints plainly.
     */
    private static void intializeLoggerFile() {
        try {
            loggerFile = new File("console.log");
            if (!loggerFile.exists()) {
                if (!loggerFile.createNewFile()) {
                    logger.error("Creating console.log file failed.");
                }
            }
            // Append mode keeps lines from earlier runs; this is still attempted when
            // createNewFile reported failure.
            FileOutputStream fout = new FileOutputStream(loggerFile, true);
            multiOut = new MultipleOutputStream(System.out, fout);
        } catch (Exception e) {
            System.out.println("Exception occured while intializing console logger: " + e.getMessage());
        }
    }

    /**
     * Writes the message both to the console and to console.log.
     *
     * @param msg
     * 		  the message to write
     */
    public static void log(String msg) {
        if (loggerFile == null) {
            intializeLoggerFile();
        }
        if (multiOut == null) {
            System.out.println(msg);
            return;
        }
        try {
            multiOut.write((msg + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
            multiOut.flush();
        } catch (IOException e) {
            System.out.println("Exception occured while writting into console logger: " + e.getMessage());

        }
    }

    public static void closeConsoleLogger() {
        try {
            if (multiOut != null) {
                multiOut.close();
            }
            loggerFile=null;
        } catch (IOException e) {
            System.out.println("Exception occured while closing the console logger: " + e.getMessage());
        }
    }

}
