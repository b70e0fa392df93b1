// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.security;

import java.io.File;

import com.webmethods.sc.security.passman.PasswordManager;
import com.webmethods.sc.security.passman.datastore.DataStorageException;
import com.webmethods.sc.security.passman.datastore.DataStore;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.util.security.OPMConfig;

/**
 * The host's store of outbound passwords: one password manager shared by the whole server. Its data store is the
 * class that the WmAPIGateway package's installation names (config/passman/passman.cnf, "datastore.class"), made by
 * name; the passwords are kept in the store file OPMConfig names for the server's config folder (as the host's
 * migration reads it), their key beside it (passman.key).
 */
public final class OutboundPasswordStore {

    private static final PasswordManager MANAGER = create();

    private OutboundPasswordStore() {
    }

    public static PasswordManager getSCPasswordManager() {
        return MANAGER;
    }

    private static PasswordManager create() {
        OPMConfig config = new OPMConfig(new File(PackageManager.getPackagesDir(), "WmAPIGateway/config/passman"));
        File dir = new Resources().getConfigDir();
        try {
            DataStore store = (DataStore) Class.forName(config.getDataStoreClass()).getDeclaredConstructor().newInstance();
            store.setFileName(new OPMConfig(dir).getStoreFile().getPath());
            return new PasswordManager(store, new File(dir, "passman.key"), config.getDefaultEncryptorCode());
        } catch (ReflectiveOperationException | DataStorageException e) {
            throw new IllegalStateException("Cannot open the outbound password store: " + e.getMessage(), e);
        }
    }
}
