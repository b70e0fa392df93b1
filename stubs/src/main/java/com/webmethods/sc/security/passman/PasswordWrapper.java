// Stand-in for the host's password manager (not served by any registry): only the members this project calls.
package com.webmethods.sc.security.passman;

import java.io.Serializable;

/**
 * A stored secret: the password in its stored form, the code of the encryptor that produced it,
 * and the salt and iteration count that encryptor used.
 */
public class PasswordWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String password;
    private final String encryptionCode;
    private final String saltString;
    private final int iterationCount;

    public PasswordWrapper(String password, String encryptionCode) {
        this(password, encryptionCode, "", 0);
    }

    public PasswordWrapper(String password, String encryptionCode, String saltString, int iterationCount) {
        this.password = password;
        this.encryptionCode = encryptionCode;
        this.saltString = saltString;
        this.iterationCount = iterationCount;
    }

    public String getPassword() {
        return password;
    }

    public String getEncryptionCode() {
        return encryptionCode;
    }

    public String getSaltString() {
        return saltString;
    }

    public int getIterationCount() {
        return iterationCount;
    }
}
