// Stand-in for the host's password manager (not served by any registry): only the members this project calls.
package com.webmethods.sc.security.passman.impl;

/** Settings of a password store: the encryptor code for new secrets. */
public class PassManConfig {

    public static final String DEFAULT_ENCRYPTOR_CODE = "AES";

    private final String defaultEncryptorCode;

    public PassManConfig(String defaultEncryptorCode) {
        this.defaultEncryptorCode = defaultEncryptorCode == null ? DEFAULT_ENCRYPTOR_CODE : defaultEncryptorCode;
    }

    public String getDefaultEncryptorCode() {
        return defaultEncryptorCode;
    }
}
