// Stand-in for the host's password manager (not served by any registry): only the members this project calls.
package com.webmethods.sc.security.passman.impl;

/** Settings of a password store: the encryptor code for new secrets and the store file. */
public class PassManConfig {

    public static final String DEFAULT_ENCRYPTOR_CODE = "AES";

    private final String defaultEncryptorCode;
    private final String storeFileName;

    public PassManConfig(String defaultEncryptorCode, String storeFileName) {
        this.defaultEncryptorCode = defaultEncryptorCode == null ? DEFAULT_ENCRYPTOR_CODE : defaultEncryptorCode;
        this.storeFileName = storeFileName;
    }

    public String getDefaultEncryptorCode() {
        return defaultEncryptorCode;
    }

    public String getStoreFileName() {
        return storeFileName;
    }
}
