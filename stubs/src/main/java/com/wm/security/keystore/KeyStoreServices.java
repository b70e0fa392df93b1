// Stand-in for the host server's keystore services (not served by any registry): only the services this project calls.
package com.wm.security.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * The host's services for its keystore and truststore aliases (wm.server.security.keystore): createStore, getKeyStore
 * and deleteStore, on the aliases of ISKeyStoreManager ("type" key or trust). A store's location is a file path,
 * relative to the server folder unless absolute; its password is kept by the alias, and its handle in the host's
 * password store is wm.security.keystore.NAME (wm.security.truststore.NAME for a truststore).
 */
public final class KeyStoreServices {

    private KeyStoreServices() {
    }

    public static void register() {
        Service.register("wm.server.security.keystore", "createStore", KeyStoreServices::createStore);
        Service.register("wm.server.security.keystore", "getKeyStore", KeyStoreServices::getKeyStore);
        // deleteStore here only drops the alias from the in-memory map. The host server's service
        // also removes the saved alias configuration, so that a deleted alias stays gone after a
        // restart.
        Service.register("wm.server.security.keystore", "deleteStore", pipeline -> {
            stores(pipeline).remove(String.valueOf(IDataUtil.getString(pipeline.getCursor(), "keyStoreName")));
            return pipeline;
        });
    }

    private static boolean trust(IData pipeline) {
        return "trust".equals(IDataUtil.getString(pipeline.getCursor(), "type"));
    }

    private static Map<String, ISKeyStoreManager.StoreConfig> stores(IData pipeline) {
        ISKeyStoreManager manager = ISKeyStoreManager.getInstance();
        return trust(pipeline) ? manager.trustStores : manager.keyStores;
    }

    // createStore - keyStoreName, keyStoreType, keyStoreLocation, keyStorePassword, type (key or trust); for a keystore
    // also pkAliasesList, pkPasswordsList, nullPKpasswds and bitarray (1 where the alias is configured). Answers
    // isWarning and message.
    private static IData createStore(IData pipeline) throws ServiceException {
        IDataCursor cursor = pipeline.getCursor();
        String name = IDataUtil.getString(cursor, "keyStoreName");
        String location = IDataUtil.getString(cursor, "keyStoreLocation");
        String password = IDataUtil.getString(cursor, "keyStorePassword");
        if (name == null || name.trim().isEmpty() || location == null || password == null) {
            throw new ServiceException("keyStoreName, keyStoreLocation and keyStorePassword are required");
        }
        File file = new File(location);
        if (!file.isAbsolute()) {
            file = new File(Server.getResources().getServerDir(), location).toPath().normalize().toFile();
        }
        ISKeyStoreManager.StoreConfig config = new ISKeyStoreManager.StoreConfig(file.getAbsolutePath(),
                IDataUtil.getString(cursor, "keyStoreType"), password.toCharArray());
        try (InputStream in = new FileInputStream(file)) {
            config.store = KeyStore.getInstance(config.type);
            config.store.load(in, config.password);
        } catch (Exception e) {
            throw new ServiceException("Cannot load store " + name + ": " + e.getMessage());
        }
        String[] aliases = IDataUtil.getStringArray(cursor, "pkAliasesList");
        String[] passwords = IDataUtil.getStringArray(cursor, "pkPasswordsList");
        String[] configured = split(IDataUtil.getString(cursor, "bitarray"));
        String[] nullPasswords = split(IDataUtil.getString(cursor, "nullPKpasswds"));
        for (int i = 0; aliases != null && i < aliases.length; i++) {
            if (i < configured.length && "1".equals(configured[i].trim()) && passwords != null && i < passwords.length
                    && !(i < nullPasswords.length && "true".equals(nullPasswords[i].trim()))) {
                config.keyPasswords.put(aliases[i].trim(), passwords[i].toCharArray());
            }
        }
        // The new alias exists only in the in-memory map of ISKeyStoreManager, and its store and
        // key passwords stay in the StoreConfig. The host server saves the alias configuration, so
        // that it survives a restart.
        stores(pipeline).put(name, config);
        IDataUtil.put(cursor, "isWarning", "false");
        IDataUtil.put(cursor, "message", "Store " + name + " saved");
        cursor.destroy();
        return pipeline;
    }

    private static String[] split(String list) {
        return list == null ? new String[0] : list.split(",");
    }

    // getKeyStore - keyStoreName, type; answers keyStore: handle, isLoaded, and for a keystore configuredKeyAliases
    // (keyAlias, nullPassword, handle) and nonConfiguredKeyAliases, for a truststore certficateAliases.
    private static IData getKeyStore(IData pipeline) throws ServiceException {
        IDataCursor cursor = pipeline.getCursor();
        String name = IDataUtil.getString(cursor, "keyStoreName");
        ISKeyStoreManager.StoreConfig config = name == null ? null : stores(pipeline).get(name);
        if (config == null) {
            throw new ServiceException("No store " + name);
        }
        String handle = (trust(pipeline) ? "wm.security.truststore." : "wm.security.keystore.") + name;
        IData store = IDataFactory.create();
        IDataCursor storeCursor = store.getCursor();
        IDataUtil.put(storeCursor, "handle", handle);
        IDataUtil.put(storeCursor, "isLoaded", String.valueOf(config.store != null));
        List<IData> configured = new ArrayList<>();
        List<String> others = new ArrayList<>();
        try {
            KeyStore keyStore = config.store;
            for (String alias : keyStore == null ? Collections.<String>emptyList() : Collections.list(keyStore.aliases())) {
                if (trust(pipeline) || !keyStore.isKeyEntry(alias)) {
                    others.add(alias);
                } else if (config.keyPasswords.containsKey(alias)) {
                    configured.add(IDataFactory.create(new Object[][] {{"keyAlias", alias}, {"nullPassword", "false"},
                        {"handle", handle + "." + alias}}));
                } else {
                    others.add(alias);
                }
            }
        } catch (Exception e) {
            throw new ServiceException("Cannot read store " + name + ": " + e.getMessage());
        }
        if (trust(pipeline)) {
            IDataUtil.put(storeCursor, "certficateAliases", others.toArray(new String[0]));
        } else {
            IDataUtil.put(storeCursor, "configuredKeyAliases", configured.toArray(new IData[0]));
            IDataUtil.put(storeCursor, "nonConfiguredKeyAliases", others.toArray(new String[0]));
        }
        storeCursor.destroy();
        IDataUtil.put(cursor, "keyStore", store);
        cursor.destroy();
        return pipeline;
    }
}
