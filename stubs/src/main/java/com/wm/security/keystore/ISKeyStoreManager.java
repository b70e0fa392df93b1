// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.security.keystore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.data.IData;
import com.wm.util.ServerException;
import com.wm.util.Values;

/**
 * The host's keystore and truststore aliases: each alias names a store file, its type and its
 * password (and the passwords of its keys). Stores are read from their files on load.
 */
public class ISKeyStoreManager {

    private static final ISKeyStoreManager INSTANCE = new ISKeyStoreManager();

    /** The configured stores of one kind (keystores or truststores), by alias. */
    static final class StoreConfig {
        final String location;
        final String type;
        final char[] password;
        final Map<String, char[]> keyPasswords = new ConcurrentHashMap<>();
        volatile KeyStore store;

        StoreConfig(String location, String type, char[] password) {
            this.location = location;
            this.type = type == null ? "JKS" : type;
            this.password = password == null ? new char[0] : password.clone();
        }
    }

    /**
     * Aliases registered here live only in these in-memory maps, so they are lost when the JVM
     * stops, unlike the host server, which keeps its keystore and truststore alias configurations
     * across restarts.
     */
    final Map<String, StoreConfig> keyStores = new ConcurrentHashMap<>();
    final Map<String, StoreConfig> trustStores = new ConcurrentHashMap<>();

    public volatile boolean isStoresLoaded;

    public static ISKeyStoreManager getInstance() {
        return INSTANCE;
    }

    public void registerKeyStore(String alias, String location, String type, char[] password) {
        // Registering only records the alias and clears isStoresLoaded; the store file is not read
        // until loadAllStores or the first lookup through storeOf.
        keyStores.put(alias, new StoreConfig(location, type, password));
        isStoresLoaded = false;
    }

    /** Reads every configured store from its file. */
    public synchronized void loadAllStores() throws ServerException {
        for (StoreConfig config : keyStores.values()) {
            config.store = load(config);
        }
        for (StoreConfig config : trustStores.values()) {
            config.store = load(config);
        }
        isStoresLoaded = true;
    }

    private static KeyStore load(StoreConfig config) throws ServerException {
        try (InputStream in = new FileInputStream(config.location)) {
            KeyStore store = KeyStore.getInstance(config.type);
            store.load(in, config.password);
            return store;
        } catch (Exception e) {
            throw new ServerException("Cannot load store " + config.location, e);
        }
    }

    private static KeyStore storeOf(Map<String, StoreConfig> stores, String alias) throws ServerException {
        StoreConfig config = alias == null ? null : stores.get(alias);
        if (config == null) {
            throw new ServerException("Unknown store alias: " + alias);
        }
        if (config.store == null) {
            config.store = load(config);
        }
        return config.store;
    }

    private static IData asIData(Map<String, StoreConfig> stores, String alias) {
        StoreConfig config = alias == null ? null : stores.get(alias);
        if (config == null) {
            return null;
        }
        Values values = new Values();
        values.put("keyStoreName", alias);
        values.put("keyStoreLocation", config.location);
        values.put("keyStoreType", config.type);
        return values;
    }

    /** The alias's location ("keyStoreLocation") and type ("keyStoreType"); null for an unknown alias. */
    public IData getKeyStoreAsIData(String alias) {
        return asIData(keyStores, alias);
    }

    public IData getTrustStoreAsIData(String alias) {
        return asIData(trustStores, alias);
    }

    public KeyStore getKeyStore(String alias) throws ServerException {
        return storeOf(keyStores, alias);
    }

    public KeyStore getTrustStore(String alias) throws ServerException {
        return storeOf(trustStores, alias);
    }

    char[] keyPassword(String keyStoreAlias, String keyAlias) {
        StoreConfig config = keyStores.get(keyStoreAlias);
        if (config == null) {
            return null;
        }
        char[] password = config.keyPasswords.get(keyAlias);
        return (password != null ? password : config.password).clone();
    }

    char[] storePassword(Map<String, StoreConfig> stores, String alias) {
        StoreConfig config = alias == null ? null : stores.get(alias);
        return config == null ? null : config.password.clone();
    }

    public KeyStore.PrivateKeyEntry getPrivateKeyEntry(String keyStoreAlias, String keyAlias) throws ServerException {
        KeyStore store = getKeyStore(keyStoreAlias);
        try {
            KeyStore.Entry entry = store.getEntry(keyAlias,
                    new KeyStore.PasswordProtection(keyPassword(keyStoreAlias, keyAlias)));
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                throw new ServerException("No private key " + keyAlias + " in keystore " + keyStoreAlias);
            }
            return (KeyStore.PrivateKeyEntry) entry;
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            throw new ServerException("Cannot read key " + keyAlias + " of keystore " + keyStoreAlias, e);
        }
    }

    /** The certificate under the alias in the truststore, or null. */
    public Certificate getCertifcate(String trustStoreAlias, String certificateAlias) throws ServerException {
        try {
            return getTrustStore(trustStoreAlias).getCertificate(certificateAlias);
        } catch (ServerException e) {
            throw e;
        } catch (Exception e) {
            throw new ServerException("Cannot read certificate " + certificateAlias, e);
        }
    }

    /** Every certificate of the truststore. */
    public X509Certificate[] getTrustedCertifcates(String trustStoreAlias) throws ServerException {
        KeyStore store = getTrustStore(trustStoreAlias);
        try {
            List<X509Certificate> certificates = new ArrayList<>();
            for (String alias : Collections.list(store.aliases())) {
                Certificate certificate = store.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    certificates.add((X509Certificate) certificate);
                }
            }
            return certificates.toArray(new X509Certificate[0]);
        } catch (Exception e) {
            throw new ServerException("Cannot read truststore " + trustStoreAlias, e);
        }
    }

    public String[] listKeyStoreNames() throws ServerException {
        return keyStores.keySet().toArray(new String[0]);
    }

    public String[] listTrustStoreNames() throws ServerException {
        return trustStores.keySet().toArray(new String[0]);
    }

    public String[] listKeyAliases(String keyStoreAlias) throws ServerException {
        KeyStore store = getKeyStore(keyStoreAlias);
        try {
            List<String> aliases = new ArrayList<>();
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    aliases.add(alias);
                }
            }
            return aliases.toArray(new String[0]);
        } catch (Exception e) {
            throw new ServerException("Cannot read keystore " + keyStoreAlias, e);
        }
    }
}
