/*
 * Adapts the IPasswordManager interface onto a PassManMigrationDriver. Stores wrap the password in
 * a PasswordWrapper and hand it to storeOutboundPassword. Lookups ask getOutboundPasswords for a
 * one-element batch and read back the entry for that handle. The PassManConfig is consulted only
 * for the default encryptor code when the caller gives none. All three removal methods throw
 * UnsupportedOperationException, and listAllHandles returns null rather than a set.
 */
package com.zallador.apigateway.utility.util;

import com.zallador.pg.security.IPasswordManager;
import com.webmethods.sc.security.passman.PasswordWrapper;
import com.webmethods.sc.security.passman.impl.PassManConfig;
import com.wm.app.b2b.server.migrate.passman.PassManMigrationDriver;
import com.wm.passman.PasswordManagerException;

import java.util.Collections;
import java.util.Set;

public class BackupAndRestorePasswordManager implements IPasswordManager {

    PassManMigrationDriver passManMigrationDriver;
    PassManConfig config;

    private static final String SECRET_REMOVAL_NOT_SUPPORTED_MESSAGE = "Removal of password is not supported";

    public BackupAndRestorePasswordManager(PassManMigrationDriver passManMigrationDriver, PassManConfig config) {
        this.passManMigrationDriver = passManMigrationDriver;
        this.config = config;
    }

    @Override
    public boolean storePassword(String inHandle, String inPw) throws Exception {
        // Takes the encryptor code from the config's default. The method returns true whenever the
        // driver call completes, so a failure can only surface as an exception thrown by the
        // driver.
        passManMigrationDriver.storeOutboundPassword(inHandle, new PasswordWrapper(inPw, config.getDefaultEncryptorCode()));
        return true;
    }

    @Override
    public boolean storePassword(String inHandle, String inPw, String inCode) throws Exception {
        passManMigrationDriver.storeOutboundPassword(inHandle, new PasswordWrapper(inPw, inCode));
        return true;
    }

    @Override
    public boolean storePasswordInternal(String inHandle, String inPw) throws Exception {
        // Delegates to the two-argument overload, so internal stores also get the config's default
        // encryptor code.
        return storePassword(inHandle, inPw);
    }

    @Override
    public String retrievePassword(String inHandle) throws Exception {
        // Asks for a one-element batch and picks the handle back out of the returned map. A handle
        // with no entry yields null instead of an exception.
        PasswordWrapper passwordWrapper = passManMigrationDriver.getOutboundPasswords(Collections.singletonList(inHandle)).get(inHandle);
        if (passwordWrapper == null) {
            return null;
        }
        return passwordWrapper.getPassword();
    }

    @Override
    public String retrieveEncryptionCode(String inHandle) throws Exception {
        PasswordWrapper passwordWrapper = passManMigrationDriver.getOutboundPasswords(Collections.singletonList(inHandle)).get(inHandle);
        if (passwordWrapper == null) {
            return null;
        }
        return passwordWrapper.getEncryptionCode();
    }

    @Override
    public boolean removePassword(String inHandle) throws Exception {
        throw new UnsupportedOperationException(SECRET_REMOVAL_NOT_SUPPORTED_MESSAGE);
    }

    @Override
    public boolean removePasswordInternal(String inHandle) throws Exception {
        throw new UnsupportedOperationException(SECRET_REMOVAL_NOT_SUPPORTED_MESSAGE);
    }

    @Override
    public boolean handleInUse(String inHandle) {
        try {
            // A PasswordManagerException during the lookup is reported as "not in use" rather than
            // propagated to the caller.
            return passManMigrationDriver.getOutboundPasswords(Collections.singletonList(inHandle)).get(inHandle) != null;
        } catch (PasswordManagerException e) {
            return false;
        }
    }

    @Override
    public Set<String> listAllHandles() {
        return null;
    }

    @Override
    public void removePasswordFromStore(String inHandle) throws Exception {
        throw new UnsupportedOperationException(SECRET_REMOVAL_NOT_SUPPORTED_MESSAGE);
    }
}
