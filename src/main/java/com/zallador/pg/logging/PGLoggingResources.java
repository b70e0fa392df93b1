/*
 * Gives one class within one facility its PGLogger and the helpers that turn message codes and
 * arguments into LocalizedMessage objects and text. The logger is built once in the constructor,
 * and both logger() and getLogger() return that same instance. Messages carry the single fixed
 * bundle name and the given class's loader.
 */
package com.zallador.pg.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.webmethods.sc.LocalizedMessage;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggerProvider.LoggingFacility;
import com.zallador.pg.logging.provider.ILoggingResources;

/**
 * Logging resources of a class within a facility. Messages are codes with arguments; the bundle
 * name only labels them (no catalogue is shipped).
 */
public class PGLoggingResources implements ILoggingResources {

    private static final String COMPONENT_ID = "APIGateway";

    private static final String BUNDLE_PREFIX = "com.zallador.pg.APIGatewayFacilitiesBundle";

    private final LoggingFacility facility;

    private final Class<?> clazz;

    private final PGLogger logger;

    public PGLoggingResources(Class<?> clazz, ILoggerProvider.LoggingFacility facility) {
        this.clazz = clazz;
        this.facility = facility;
        this.logger = new PGLogger(clazz, facility);
    }

    public PGLoggingResources(ILoggerProvider.LoggingFacility facility) {
        // With no class, the logger falls back to the facility-based name and messages use this
        // class's loader.
        this(null, facility);
    }

    static String facilityLoggerName(LoggingFacility facility) {
        return "com.zallador.pg." + (facility == null ? "GATEWAY" : facility.name());
    }

    public static String getComponentID() {
        return COMPONENT_ID;
    }

    public static String getBundleName(Class<?> source) {
        // The source class is ignored, so every class gets the same bundle name.
        return BUNDLE_PREFIX;
    }

    public LoggingFacility getFacility() {
        return facility;
    }

    @Override
    public PGLogger logger() {
        return logger;
    }

    public PGLogger getLogger() {
        return logger;
    }

    @Override
    public String bundleName() {
        return getBundleName(clazz);
    }

    @Override
    public LocalizedMessage newMessage(String code, Object... args) {
        // When the class is null, the loader of PGLoggingResources is used instead.
        ClassLoader loader = clazz != null ? clazz.getClassLoader() : PGLoggingResources.class.getClassLoader();
        // Null arguments become an empty array, so LocalizedMessage never receives a null argument
        // list.
        return new LocalizedMessage(code, args == null ? new Object[0] : args, bundleName(), loader);
    }

    @Override
    public String getLocalizedMessage(String code, Object... args) {
        // A new LocalizedMessage is built on every call; nothing is cached.
        return newMessage(code, args).getMessage();
    }

    @Override
    public String getExceptionAsString(Throwable t) {
        if (t == null) {
            // A null Throwable yields the empty string rather than "null".
            return "";
        }
        StringWriter sw = new StringWriter();
        // printStackTrace writes the full trace, including any causes, into the StringWriter.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
