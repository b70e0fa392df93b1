package com.zallador.pg.logging;

/**
 * Holds, per thread, the context of the request being handled (a message context wrapper or a
 * design time context) and its {@link LoggerState}.
 */
public final class LoggingContextSupplier {

    private static final LoggingContextSupplier INSTANCE = new LoggingContextSupplier();

    private final ThreadLocal<Object> context = new ThreadLocal<>();

    private final ThreadLocal<LoggerState> state = new ThreadLocal<>();

    private LoggingContextSupplier() {
    }

    public static LoggingContextSupplier getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the context of the current thread and starts a fresh logging state for it.
     */
    public void setContextForCurrentThread(Object requestContext) {
        context.set(requestContext);
        state.set(new LoggerState());
    }

    public Object getContextForCurrentThread() {
        return context.get();
    }

    /**
     * @return the logging state of the current thread, created when there is none yet
     */
    public LoggerState getStateForCurrentThread() {
        LoggerState current = state.get();
        if (current == null) {
            current = new LoggerState();
            state.set(current);
        }
        return current;
    }

    public void clearContextForCurrentThread() {
        context.remove();
        state.remove();
    }
}
