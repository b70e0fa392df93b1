// Stand-in for the deployer's cipher helper (not served by any registry): only the members this project calls.
package com.webmethods.deployer.common.cipher;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts secure values written into archives with AES-GCM. The key is derived from the pass
 * phrase in the system property "deployer.cipher.passphrase" (or the environment variable
 * DEPLOYER_CIPHER_PASSPHRASE); both sides of an export/import must use the same one. Encrypted
 * values carry the prefix "{AESGCM}".
 */
public final class CipherUtil {

    private static final String PREFIX = "{AESGCM}";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CipherUtil() {
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public static String encrypt(String plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return PREFIX + Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String value) throws GeneralSecurityException {
        if (!isEncrypted(value)) {
            return value;
        }
        byte[] in = Base64.getDecoder().decode(value.substring(PREFIX.length()));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        String phrase = System.getProperty("deployer.cipher.passphrase");
        if (phrase == null) {
            phrase = System.getenv("DEPLOYER_CIPHER_PASSPHRASE");
        }
        if (phrase == null) {
            throw new GeneralSecurityException("0600.0001 no archive pass phrase is set (deployer.cipher.passphrase)");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
