package com.zallador.pg.pgmen.cache.ehcache;

/**
 * Makes the class loader of the gateway's own classes the thread's context class loader until
 * it is closed, so that libraries loading classes through the context class loader find them.
 */
public class ContextClassLoaderSetter implements AutoCloseable {

    private final Thread thread;

    private final ClassLoader previous;

    public ContextClassLoaderSetter() {
        this(ContextClassLoaderSetter.class.getClassLoader());
    }

    public ContextClassLoaderSetter(ClassLoader classLoader) {
        this.thread = Thread.currentThread();
        this.previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
    }

    /**
     * Puts the previous context class loader back.
     */
    @Override
    public void close() {
        thread.setContextClassLoader(previous);
    }
}
