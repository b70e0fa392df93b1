// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.migrate.passman;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.webmethods.sc.security.passman.PasswordWrapper;
import com.webmethods.sc.security.passman.impl.datastore.DefaultDataStore;
import com.wm.app.b2b.server.util.security.OPMConfig;
import com.wm.passman.PasswordManagerException;

/**
 * Reads and writes the (already encrypted) entries of a host's outbound password store directly,
 * for moving them between installations. The store is the one OPMConfig names for the config dir.
 */
public class PassManMigrationDriver {

    private final DefaultDataStore store = new DefaultDataStore();

    public PassManMigrationDriver(File configDir) {
        store.setFileName(new OPMConfig(configDir).getStoreFile().getPath());
    }

    public void storeOutboundPassword(String handle, PasswordWrapper wrapper) throws PasswordManagerException {
        try {
            store.store(handle, wrapper);
        } catch (Exception e) {
            throw new PasswordManagerException("Cannot store " + handle + ": " + e.getMessage(), e);
        }
    }

    /** The entries of the handles that exist (missing handles are left out). */
    public Map<String, PasswordWrapper> getOutboundPasswords(List<String> handles) throws PasswordManagerException {
        Map<String, PasswordWrapper> result = new HashMap<>();
        try {
            for (String handle : handles) {
                PasswordWrapper wrapper = store.retrieve(handle);
                if (wrapper != null) {
                    result.put(handle, wrapper);
                }
            }
        } catch (RuntimeException e) {
            throw new PasswordManagerException("Cannot read the outbound passwords: " + e.getMessage(), e);
        }
        return result;
    }

    public String[] listAllHandles() {
        return store.listHandles();
    }

    /** Stores all the entries with one write of the store. */
    public void storeKeyStorePasswords(Map<String, PasswordWrapper> passwords) throws PasswordManagerException {
        try {
            store.store(passwords);
        } catch (RuntimeException e) {
            throw new PasswordManagerException("Cannot store the keystore passwords: " + e.getMessage(), e);
        }
    }
}
