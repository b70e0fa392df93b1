// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.util.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.webmethods.sc.security.passman.impl.PassManConfig;
import com.webmethods.sc.security.passman.impl.datastore.DefaultDataStore;

/**
 * The settings of the host's outbound password store, from {@code <config dir>/passman.cnf}
 * ("encryptor.default", "store.file"; the store file is relative to the config dir; "datastore.class",
 * the class of the store's data store). Defaults: the AES encryptor, {@code <config dir>/txnPassStore.dat}
 * and the host's own DefaultDataStore.
 */
public class OPMConfig {

    private final File configDir;
    private final Properties settings = new Properties();

    public OPMConfig(File configDir) {
        this.configDir = configDir;
        File file = new File(configDir, "passman.cnf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage(), e);
            }
        }
    }

    public String getDefaultEncryptorCode() {
        return settings.getProperty("encryptor.default", PassManConfig.DEFAULT_ENCRYPTOR_CODE);
    }

    public File getStoreFile() {
        return new File(configDir, settings.getProperty("store.file", "txnPassStore.dat"));
    }

    public String getDataStoreClass() {
        return settings.getProperty("datastore.class", DefaultDataStore.class.getName());
    }

    public PassManConfig asPassManConfig() {
        return new PassManConfig(getDefaultEncryptorCode());
    }
}
