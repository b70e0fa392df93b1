// Stand-in for the host's password manager (not served by any registry): only the members this project calls.
package com.webmethods.sc.security.passman.encryption;

import com.webmethods.sc.LocalizedException;

/** Encrypting or decrypting a secret failed (wrong key, tampered value, unknown encryptor). */
public class EncryptionException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public EncryptionException(String messageKey, Object[] args, Throwable cause) {
        super(messageKey, args, cause, null, null);
    }
}
