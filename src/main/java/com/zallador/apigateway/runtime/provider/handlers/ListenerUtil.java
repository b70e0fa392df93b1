/*
 * Four typed public entry points fix the element type and hand off to two generic loops, one
 * calling onCreate and one onDelete, on each listener in list order. The class holds no state
 * beyond a static logger, so its methods can be called in any order.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.RegisteredApplication;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.List;

/**
 * Runs the create and delete listeners of applications and registered applications. A listener
 * that fails is logged and the others still run.
 */
public final class ListenerUtil {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ListenerUtil.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private ListenerUtil() {
    }

    /**
     * The typed wrappers make a list of listeners for the wrong item type fail at compile time.
     */
    public static void runAppCreateListeners(Application application, List<GatewayEventListener<Application>> listeners) {
        runCreateListeners(application, listeners);
    }

    public static void runAppDeleteListeners(Application application, List<GatewayEventListener<Application>> listeners) {
        runDeleteListeners(application, listeners);
    }

    public static void runRegisteredAppCreateListeners(RegisteredApplication application,
                                                       List<GatewayEventListener<RegisteredApplication>> listeners) {
        runCreateListeners(application, listeners);
    }

    public static void runRegisteredAppDeleteListeners(RegisteredApplication application,
                                                       List<GatewayEventListener<RegisteredApplication>> listeners) {
        runDeleteListeners(application, listeners);
    }

    private static <T> void runCreateListeners(T item, List<GatewayEventListener<T>> listeners) {
        // A null item or null list returns without calling anything. An empty list also calls
        // nothing.
        if (item == null || listeners == null) {
            return;
        }
        for (GatewayEventListener<T> listener : listeners) {
            try {
                listener.onCreate(item);
            } catch (RuntimeException e) {
                logger.errorStackTrace("Create listener " + listener.getClass().getName() + " failed", e);
            }
        }
    }

    /**
     * Follows the same null checks and per-listener catch as runCreateListeners, but calls
     * onDelete.
     */
    private static <T> void runDeleteListeners(T item, List<GatewayEventListener<T>> listeners) {
        if (item == null || listeners == null) {
            return;
        }
        for (GatewayEventListener<T> listener : listeners) {
            try {
                listener.onDelete(item);
            } catch (RuntimeException e) {
                logger.errorStackTrace("Delete listener " + listener.getClass().getName() + " failed", e);
            }
        }
    }
}
