// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.passman;

/**
 * A failure of the password manager (store, retrieve, encrypt or decrypt).
 */
public class PasswordManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordManagerException(String message) {
        super(message);
    }

    public PasswordManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    public PasswordManagerException(Throwable cause) {
        super(cause);
    }
}
