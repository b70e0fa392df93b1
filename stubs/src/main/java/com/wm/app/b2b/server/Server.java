// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.TransportOutDescription;

/**
 * The running host server: its startup and shutdown state, its folders, its Axis2 context and its
 * error log. The stand-in host is up once the JVM runs.
 */
public class Server {

    private static final Resources RESOURCES = new Resources();
    private static volatile boolean shuttingDown;
    private static ConfigurationContext axisConfigContext;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> shuttingDown = true, "server-shutdown-flag"));
    }

    public static boolean isRunning() {
        return !shuttingDown;
    }

    /** Returns at once: the server has finished starting. */
    public static void waitForStartup() {
    }

    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    /** True when started in safe mode (System property {@code watt.server.safeBoot}): packages start no work. */
    public static boolean isSafeBoot() {
        return Boolean.getBoolean("watt.server.safeBoot");
    }

    public static Resources getResources() {
        return RESOURCES;
    }

    /** The Axis2 repository folder: System property {@code watt.server.axis2.repository}, default {@code <server dir>/config/wss/axis2}. */
    public static String getAxisRepoPath() {
        String path = System.getProperty("watt.server.axis2.repository");
        if (path == null) {
            path = new File(new File(RESOURCES.getConfigDir(), "wss"), "axis2").getPath();
        }
        return path;
    }

    /**
     * The host's Axis2 configuration context, built on first use from the repository folder (or the
     * Axis2 defaults, with their transport senders started, when that folder does not exist).
     */
    public static synchronized ConfigurationContext getAxisConfigContext() {
        if (axisConfigContext == null) {
            try {
                File repo = new File(getAxisRepoPath());
                if (repo.isDirectory()) {
                    axisConfigContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(repo.getPath(), null);
                } else {
                    axisConfigContext = ConfigurationContextFactory.createDefaultConfigurationContext();
                    for (TransportOutDescription transportOut : axisConfigContext.getAxisConfiguration().getTransportsOut().values()) {
                        transportOut.getSender().init(axisConfigContext, transportOut);
                    }
                }
                // Web services are served under the "ws" directive.
                axisConfigContext.setServicePath("ws");
                axisConfigContext.setContextRoot("/");
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create the Axis2 configuration context", e);
            }
        }
        return axisConfigContext;
    }

    /** The text to log for an error: its message, else its class name. */
    public static String getErrorText(Throwable t) {
        if (t == null) {
            return "";
        }
        String message = t.getLocalizedMessage();
        return message == null || message.isEmpty() ? t.getClass().getName() : message;
    }

    public static void logError(Throwable t) {
        StringWriter trace = new StringWriter();
        if (t != null) {
            t.printStackTrace(new PrintWriter(trace));
        }
        System.err.println("[ISS.0000E] " + getErrorText(t) + System.lineSeparator() + trace);
    }

    public static void logError(String error, String detail) {
        System.err.println("[ISS.0000E] " + error + (detail == null ? "" : " " + detail));
    }
}
