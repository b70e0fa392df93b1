package com.zallador.apigateway.is.util;

/**
 * Holds the password of the user signing in on the current thread, so that later calls on that
 * thread can authenticate as the user.
 */
public final class ISThreadLocal {

    private static final ThreadLocal<String> PASSWORD = new ThreadLocal<>();

    private ISThreadLocal() {
    }

    public static String get() {
        return PASSWORD.get();
    }

    public static void set(String password) {
        PASSWORD.set(password);
    }
}
