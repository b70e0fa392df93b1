// Stand-in for the host's security framework class (not served by any registry): only the members this project calls.
package com.zallador.security.jaas.principals;

/** A security failure with a numeric code. */
public class SagGeneralSecurityException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public SagGeneralSecurityException(int code, String message) {
        super(message);
        this.code = code;
    }
}
