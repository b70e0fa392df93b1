package com.zallador.pg.utils;

/**
 * Constants shared by the runtime and the design time.
 */
public final class RuntimeConstants {

    /**
     * Prefix of the password store handle under which a keystore password is kept (followed by
     * the keystore id).
     */
    public static final String KEY_STORE_PASSWORD_HANDLE_PREFIX = "apigateway.keystore.password.";

    /**
     * Prefix of the password store handle under which a truststore password is kept (followed by
     * the truststore id).
     */
    public static final String KEY_TRUSTSTORE_PASSWORD_HANDLE_PREFIX = "apigateway.truststore.password.";

    private RuntimeConstants() {
    }
}
