/*
 * Runs the filebeat_apigateway executable as a child process from a directory derived from the
 * osgi.install.area system property. Start launches it through a ProcessBuilder, appends its
 * output to startup.log and keeps the Process in a singleton field; a second start is skipped
 * while that process is alive. Stop destroys the held process and then runs an OS kill command by
 * process name, logged to shutdown.log, which ends copies not started here too. Restart is stop
 * followed by start, each resolving the directory again.
 */
package com.zallador.apigateway.is.managers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public final class FilebeatProcessManager {

    /**
     * Decided once at class load from os.name, lowercased with a fixed locale; it selects the
     * command form for both start and stop.
     */
    private static final boolean IS_OS_WINDOWS = System.getProperty("os.name")
                                                       .toLowerCase(Locale.ENGLISH)
                                                       .contains("window");
    /**
     * Holds the last started process; stop does not clear it, so isAlive decides whether a later
     * start is skipped.
     */
    private Process                      filebeatProcess;

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(FilebeatProcessManager.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);
    /**
     * Eager singleton; the private constructor leaves getInstance as the only way to reach it.
     */
    private static FilebeatProcessManager filebeatProcessManager = new FilebeatProcessManager();

    private FilebeatProcessManager() {}

    public static FilebeatProcessManager getInstance(){
        return filebeatProcessManager;
    }

    /**
     * Stops the Filebeat process when API Gateway shuts down
     */
    public void shutdown() {
        // Errors from stopping are logged so shutdown itself never throws.
        try {
            LOG_RES.logger().debugString("APIGateway is going down so stopping filebeat process");
            stopFileBeatProcess();
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace("Error while stopping Filebeat process", e);
        }
    }

    /**
     * Starts the filebeat process from the default filebeat root directory
     */
    public void startFileBeatProcess() throws Exception {
        String filebeatRootDirectory = formFilebeatRootDirectory();
        // An empty install-area property yields null, and then nothing is started.
        if (filebeatRootDirectory == null) {
            return;
        }
        startFileBeatProcess(filebeatRootDirectory);
    }

    /**
     * Triggers the filebeat process after forming and executing the filebeat start command
     * Trigger the filebeat.exe for windows while running the filebeat directly for Unix based
     */
    public void startFileBeatProcess(String filebeatRootDirectory) throws Exception {
        LOG_RES.logger().debugString("Going to start Filebeat process");
        if (getFilebeatProcess() != null && getFilebeatProcess().isAlive()) {
            LOG_RES.logger().debugString("Filebeat process is already started");
            return;
        }

        // Command to start filebeat
        ArrayList<String> startCommand = new ArrayList<>();
        // On Windows the executable is launched through start in a new cmd, so the held Process is
        // the outer cmd; elsewhere the binary runs directly from the root directory.
        if (IS_OS_WINDOWS) {
            startCommand.add("cmd");
            startCommand.add("/c");
            startCommand.add("start");
            startCommand.add("cmd");
            startCommand.add("/c");
            startCommand.add("filebeat_apigateway.exe");
        } else {
            startCommand.add("./filebeat_apigateway");
        }
        // The config file name is resolved against the working directory set below.
        startCommand.add("-c");
        startCommand.add("filebeat_apigateway.yml");
        LOG_RES.logger().debugString(() -> "Command to be executed to start filebeat " + StringUtils.join(startCommand,
                " "));

        ProcessBuilder processBuilder = new ProcessBuilder(startCommand);
        processBuilder.directory(new File(filebeatRootDirectory));
        File log = new File(filebeatRootDirectory, "startup.log");
        // Errors are merged into standard output and appended to startup.log, so output from
        // earlier starts is kept.
        processBuilder.redirectErrorStream(true);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        final Process process = processBuilder.start();
        LOG_RES.logger().debugString("Filebeat process status : " + process.isAlive());
        setFilebeatProcess(process);
    }

    /**
     * Stops the filebeat process using the default filebeat root directory
     */

    public void stopFileBeatProcess() throws Exception {
        stopFileBeatProcess(formFilebeatRootDirectory());
    }

    /**
     * Stops the filebeat process after forming and executing the filebeat stop command
     * Stop the filebeat.exe for windows by force clearing the same from the memory
     */
    public void stopFileBeatProcess(String filebeatRootDirectory) throws Exception {
        if (getFilebeatProcess() != null && getFilebeatProcess().isAlive()) {
            getFilebeatProcess().destroy();
        }
        // Without a root directory only the held process is destroyed and no kill command runs.
        if (filebeatRootDirectory == null) {
            return;
        }

        // Below command will shutdown filebeat
        ArrayList<String> shutdownCommand = new ArrayList<>();
        // taskkill /F /IM and killall -9 both end every process with that name, not only the one
        // held here.
        if (IS_OS_WINDOWS) {
            shutdownCommand.add("cmd");
            shutdownCommand.add("/c");
            shutdownCommand.add("taskkill");
            shutdownCommand.add("/F");
            shutdownCommand.add("/IM");
            shutdownCommand.add("filebeat_apigateway.exe");
        } else {
            shutdownCommand.add("/bin/sh");
            shutdownCommand.add("-c");
            shutdownCommand.add("killall -9 filebeat_apigateway");
        }
        LOG_RES.logger().debugString(() -> "Command to be executed to shutdown filebeat " + StringUtils.join(shutdownCommand,
                " "));

        ProcessBuilder processBuilder = new ProcessBuilder(shutdownCommand);
        processBuilder.directory(new File(filebeatRootDirectory));
        File log = new File(filebeatRootDirectory, "shutdown.log");
        processBuilder.redirectErrorStream(true);
        processBuilder.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        // The kill command is started but not waited on, so the log line after it may come before
        // the processes have ended.
        processBuilder.start();
        LOG_RES.logger().debugString("Filebeat process is stopped");
    }


    public void restartFileBeatProcess() throws Exception {
        LOG_RES.logger().debugString("Going to restart Filebeat process");
        stopFileBeatProcess();
        startFileBeatProcess();
        LOG_RES.logger().debugString("Restart completed for the Filebeat process");
    }

    /**
     * A value starting with file is parsed as a URL and reduced to its path, then apigateway and
     * filebeat are appended with the platform separator, so file:/opt/is gives
     * /opt/is/apigateway/filebeat on Unix-like systems.
     */
    public String formFilebeatRootDirectory() throws IOException {

        String isProfilesLogConfigDir = System.getProperty("osgi.install.area");
        if (StringUtils.isEmpty(isProfilesLogConfigDir)) {
            LOG_RES.logger().debugString("java.io.tmpdir system property is null or empty, so unable to start filebeat");
            return null;
        }
        if (isProfilesLogConfigDir.startsWith("file")) {
            URL url = new URL(isProfilesLogConfigDir);
            isProfilesLogConfigDir = url.getFile();
        }
        return isProfilesLogConfigDir + File.separator + "apigateway" + File.separator + "filebeat";
    }


    public void setFilebeatProcess(Process filebeatProcess) {
        this.filebeatProcess = filebeatProcess;
    }


    public Process getFilebeatProcess() {
        return filebeatProcess;
    }
}
