/*
 * Adapts the gateway's password-manager interface to a passman migration driver, so code that
 * expects an IPasswordManager reads and writes outbound passwords through the driver during
 * migration. Stores wrap the plain password with an encryptor code, lookups fetch one handle at a
 * time and unwrap it, and every removal method throws UnsupportedOperationException.
 */
package com.zallador.apigateway.migration.core;

import com.zallador.pg.security.IPasswordManager;
import com.webmethods.sc.security.passman.PasswordWrapper;
import com.webmethods.sc.security.passman.impl.PassManConfig;
import com.wm.app.b2b.server.migrate.passman.PassManMigrationDriver;
import com.wm.passman.PasswordManagerException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MigrationPasswordManager implements IPasswordManager {

    /**
     * The driver receives all reads and writes; config supplies only the default encryptor code.
     */
    PassManMigrationDriver passManMigrationDriver;

    PassManConfig config;

    private static final String SECRET_REMOVAL_NOT_SUPPORTED_MESSAGE = "Removal of password is not supported";

    public MigrationPasswordManager(final PassManMigrationDriver driver, PassManConfig config) {
        this.passManMigrationDriver = driver;
        this.config = config;
    }

    @Override
    public boolean storePassword(String inHandle, String inPw) throws Exception {
        // Uses the config's default encryptor code, while the three-argument overload lets the
        // caller pick the code. Always returns true, since a failure surfaces only as an
        // exception.
        passManMigrationDriver.storeOutboundPassword(inHandle, new PasswordWrapper(inPw, config.getDefaultEncryptorCode()));
        return true;
    }

    public boolean storePassword(String inHandle, String inPw, String inCode) throws Exception {
        passManMigrationDriver.storeOutboundPassword(inHandle, new PasswordWrapper(inPw, inCode));
        return true;
    }

    public boolean storePasswordInternal(String inHandle, String inPw) throws Exception {
        return storePassword(inHandle, inPw);
    }

    @Override
    public String retrievePassword(String inHandle) throws Exception {
        // Requests a one-element list and picks the handle out of the returned map. A handle with
        // no stored password gives null rather than an exception.
        PasswordWrapper passwordWrapper = passManMigrationDriver.getOutboundPasswords(Collections.singletonList(inHandle)).get(inHandle);
        if (passwordWrapper == null) {
            return null;
        }
        return passwordWrapper.getPassword();
    }

    public String retrieveEncryptionCode(String inHandle) throws Exception {
        PasswordWrapper passwordWrapper = passManMigrationDriver.getOutboundPasswords(Collections.singletonList(inHandle)).get(inHandle);
        if (passwordWrapper == null) {
            return null;
        }
        return passwordWrapper.getEncryptionCode();
    }

    public boolean removePassword(String inHandle) throws Exception {
        throw new UnsupportedOperationException(SECRET_REMOVAL_NOT_SUPPORTED_MESSAGE);
    }

    public boolean removePasswordInternal(String inHandle) throws Exception {
        throw new UnsupportedOperationException(SECRET_REMOVAL_NOT_SUPPORTED_MESSAGE);
    }

    public boolean handleInUse(String inHandle) {
        try {
            // Any PasswordManagerException from the lookup is treated as the handle not being in
            // use.
            return passManMigrationDriver.getOutboundPasswords(Collections.singletonList(inHandle)).get(inHandle) != null;
        } catch (PasswordManagerException e) {
            return false;
        }
    }

    @Override
    public Set<String> listAllHandles() {
        // The driver returns an array; copying it into a HashSet drops duplicate handles and does
        // not keep their order.
        return new HashSet<>(Arrays.asList(passManMigrationDriver.listAllHandles()));
    }

    public void removePasswordFromStore(String passwordName) throws Exception {
        throw new UnsupportedOperationException(SECRET_REMOVAL_NOT_SUPPORTED_MESSAGE);
    }

    public void storeEncPasswordsToPassman(Map<String, PasswordWrapper> passMap) throws PasswordManagerException {
        // Goes to the driver's keystore-password store, not the outbound store used by
        // storePassword, and the wrappers are passed as given.
        passManMigrationDriver.storeKeyStorePasswords(passMap);
    }
}
