// Stand-in for the host's password manager (not served by any registry): only the members this project calls.
package com.webmethods.sc.security.passman;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.datastore.DataStorageException;
import com.webmethods.sc.security.passman.datastore.DataStore;
import com.webmethods.sc.security.passman.encryption.EncryptionException;
import com.webmethods.sc.security.passman.impl.PassManConfig;
import com.webmethods.sc.security.passman.impl.datastore.DefaultDataStore;

/**
 * Stores secrets by handle in a DataStore. Encryptor "AES" (the default) keeps AES-GCM ciphertext
 * made with a 256-bit master key (the salt string holds the IV); encryptor "NONE" keeps the secret
 * as is. The master key is read from a key file, created with owner-only permissions on first use;
 * without a key file (in-memory use) a random key lives as long as this object.
 */
public class PasswordManager {

    public static final String ENCRYPTOR_AES = PassManConfig.DEFAULT_ENCRYPTOR_CODE;
    public static final String ENCRYPTOR_NONE = "NONE";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final DataStore store;
    private final File keyFile;
    private final String defaultEncryptorCode;
    private SecretKeySpec key;

    /** In-memory store and key. */
    public PasswordManager() {
        this(new DefaultDataStore(), null, ENCRYPTOR_AES);
    }

    public PasswordManager(DataStore store, File keyFile, String defaultEncryptorCode) {
        this.store = store;
        this.keyFile = keyFile;
        this.defaultEncryptorCode = defaultEncryptorCode == null ? ENCRYPTOR_AES : defaultEncryptorCode;
    }

    public boolean storePassword(String handle, WmSecureString secret) throws DataStorageException, EncryptionException {
        return storePassword(handle, secret, defaultEncryptorCode);
    }

    public boolean storePassword(String handle, WmSecureString secret, String encryptorCode)
            throws DataStorageException, EncryptionException {
        if (handle == null || secret == null) {
            return false;
        }
        store.store(handle, encrypt(secret.toString(), encryptorCode == null ? defaultEncryptorCode : encryptorCode));
        return true;
    }

    /** The secret, or null when the handle is unknown. */
    public WmSecureString retrievePassword(String handle) throws DataStorageException, EncryptionException {
        PasswordWrapper w = store.retrieve(handle);
        return w == null ? null : new WmSecureString(decrypt(w));
    }

    public String retrieveEncryptionCode(String handle) throws DataStorageException {
        PasswordWrapper w = store.retrieve(handle);
        return w == null ? null : w.getEncryptionCode();
    }

    public boolean removePassword(String handle) throws DataStorageException {
        return store.remove(handle) != null;
    }

    public boolean handleInUse(String handle) {
        try {
            return store.retrieve(handle) != null;
        } catch (DataStorageException e) {
            return false;
        }
    }

    public String[] listHandles() throws DataStorageException {
        return store.listHandles();
    }

    private PasswordWrapper encrypt(String plain, String code) throws EncryptionException {
        if (ENCRYPTOR_NONE.equals(code)) {
            return new PasswordWrapper(plain, code);
        }
        if (!ENCRYPTOR_AES.equals(code)) {
            throw new EncryptionException("passman.unknownEncryptor", new Object[] { code }, null);
        }
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] enc = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return new PasswordWrapper(Base64.getEncoder().encodeToString(enc), code,
                    Base64.getEncoder().encodeToString(iv), 1);
        } catch (GeneralSecurityException | IOException e) {
            throw new EncryptionException("passman.encryptFailed", new Object[] { e.getMessage() }, e);
        }
    }

    private String decrypt(PasswordWrapper w) throws EncryptionException {
        if (ENCRYPTOR_NONE.equals(w.getEncryptionCode())) {
            return w.getPassword();
        }
        if (!ENCRYPTOR_AES.equals(w.getEncryptionCode())) {
            throw new EncryptionException("passman.unknownEncryptor", new Object[] { w.getEncryptionCode() }, null);
        }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.getDecoder().decode(w.getSaltString())));
            return new String(c.doFinal(Base64.getDecoder().decode(w.getPassword())), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw new EncryptionException("passman.decryptFailed", new Object[] { e.getMessage() }, e);
        }
    }

    private synchronized SecretKeySpec key() throws IOException {
        if (key != null) {
            return key;
        }
        byte[] raw;
        if (keyFile != null && keyFile.isFile()) {
            raw = Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim());
        } else {
            raw = new byte[32];
            RANDOM.nextBytes(raw);
            if (keyFile != null) {
                File dir = keyFile.getAbsoluteFile().getParentFile();
                if (dir != null) {
                    Files.createDirectories(dir.toPath());
                }
                Files.write(keyFile.toPath(), Base64.getEncoder().encode(raw));
                try {
                    Files.setPosixFilePermissions(keyFile.toPath(), PosixFilePermissions.fromString("rw-------"));
                } catch (UnsupportedOperationException e) {
                    keyFile.setReadable(false, false);
                    keyFile.setReadable(true, true);
                }
            }
        }
        key = new SecretKeySpec(raw, "AES");
        return key;
    }
}
