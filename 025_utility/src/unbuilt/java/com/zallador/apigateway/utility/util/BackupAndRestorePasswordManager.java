/*
 * Adapts the IPasswordManager interface to a PassManMigrationDriver, which stores and reads
 * outbound passwords as PasswordWrapper entries keyed by handle. Stores wrap the plain password
 * with either the config's default encryptor code or a code the caller gives. Reads look up the
 * single handle and unwrap either the password or its encryption code, returning null when the
 * handle has no entry. Removal is not supported.
 */
package com.zallador.apigateway.utility.util;

import com.zallador.pg.security.IPasswordManager;
import com.webmethods.sc.security.passman.PasswordWrapper;
import com.webmethods.sc.security.passman.impl.PassManConfig;
import com.wm.app.b2b.server.migrate.passman.PassManMigrationDriver;
import com.wm.passman.PasswordManagerException;

import java.util.Collections;

public class BackupAndRestorePasswordManager implements IPasswordManager {
    PassManMigrationDriver passManMigrationDriver;
    PassManConfig config;

    public BackupAndRestorePasswordManager(PassManMigrationDriver passManMigrationDriver, PassManConfig config) {
        this.passManMigrationDriver = passManMigrationDriver;
        this.config = config;
    }

    @Override
    public boolean storePassword(String inHandle, String inPw) throws Exception {
        // The default encryptor code is read from config on each call, not captured at
        // construction.
        passManMigrationDriver.storeOutboundPassword(inHandle, new PasswordWrapper(inPw, config.getDefaultEncryptorCode()));
        // Always returns true, so the driver can report a failure only by throwing.
        return true;
    }

    @Override
    public boolean storePassword(String inHandle, String inPw, String inCode) throws Exception {
        passManMigrationDriver.storeOutboundPassword(inHandle, new PasswordWrapper(inPw, inCode));
        return true;
    }

    @Override
    public boolean storePasswordInternal(String inHandle, String inPw) throws Exception {
        // Delegates to the two-argument form, so internal stores also use the default encryptor
        // code.
        return storePassword(inHandle, inPw);
    }

    @Override
    public String retrievePassword(String inHandle) throws Exception {
        // The driver takes a list of handles, so the one handle is wrapped in a singleton list and
        // its entry is read back from the result by the same key; a missing entry gives null.
        PasswordWrapper passwordWrapper = passManMigrationDriver.getOutboundPasswords(Collections.singletonList(inHandle)).get(inHandle);
        if (passwordWrapper == null) {
            return null;
        }
        return passwordWrapper.getPassword();
    }

    @Override
    public String retrieveEncryptionCode(String inHandle) throws Exception {
        // Uses the same single-handle lookup as retrievePassword but returns the code stored
        // beside the password.
        PasswordWrapper passwordWrapper = passManMigrationDriver.getOutboundPasswords(Collections.singletonList(inHandle)).get(inHandle);
        if (passwordWrapper == null) {
            return null;
        }
        return passwordWrapper.getEncryptionCode();
    }

    @Override
    public boolean removePassword(String inHandle) throws Exception {
        throw new UnsupportedOperationException("Removal password is not supported");
    }

    @Override
    public boolean handleInUse(String inHandle) {
        try {
            // A handle counts as in use only when the driver returns an entry for it; a
            // PasswordManagerException is reported as not in use instead of being thrown.
            return passManMigrationDriver.getOutboundPasswords(Collections.singletonList(inHandle)).get(inHandle) != null;
        } catch (PasswordManagerException e) {
            return false;
        }
    }
}
