// Stand-in for the host's password manager (not served by any registry): only the members this project calls.
package com.webmethods.sc.security.passman.impl.datastore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.TreeMap;

import com.webmethods.sc.security.passman.PasswordWrapper;
import com.webmethods.sc.security.passman.datastore.DataStorageException;
import com.webmethods.sc.security.passman.datastore.DataStore;
import com.webmethods.sc.security.passman.datastore.DataStoreTransactionException;

/**
 * Keeps wrappers in memory and, once a file name is set, in that properties file (four keys per
 * handle: "<handle>.pw", ".code", ".salt", ".iter"). The file is loaded when the name is set and
 * rewritten after each change, or at commit inside a transaction; rollback reloads the saved state.
 */
public class DefaultDataStore implements DataStore {

    private final TreeMap<String, PasswordWrapper> entries = new TreeMap<>();
    private TreeMap<String, PasswordWrapper> beforeTransaction;
    private File file;

    /** Points the store at a file and loads it; an unreadable file fails here rather than being overwritten. */
    public synchronized void setFileName(String fileName) {
        this.file = fileName == null ? null : new File(fileName);
        entries.clear();
        if (file != null && file.isFile()) {
            try {
                load();
            } catch (DataStorageException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    public synchronized String getFileName() {
        return file == null ? null : file.getPath();
    }

    @Override
    public synchronized PasswordWrapper retrieve(String handle) {
        return entries.get(handle);
    }

    @Override
    public synchronized void store(String handle, PasswordWrapper wrapper) throws DataStorageException {
        entries.put(handle, wrapper);
        saveUnlessInTransaction();
    }

    /** Stores all the wrappers at once, with one write of the file; a write failure is thrown unchecked. */
    public synchronized void store(java.util.Map<String, PasswordWrapper> wrappers) {
        entries.putAll(wrappers);
        try {
            saveUnlessInTransaction();
        } catch (DataStorageException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public synchronized PasswordWrapper remove(String handle) throws DataStorageException {
        PasswordWrapper removed = entries.remove(handle);
        if (removed != null) {
            saveUnlessInTransaction();
        }
        return removed;
    }

    @Override
    public synchronized String[] listHandles() {
        return entries.keySet().toArray(new String[0]);
    }

    @Override
    public synchronized void beginTransaction() throws DataStoreTransactionException {
        if (beforeTransaction != null) {
            throw new DataStoreTransactionException("dse.transactionOpen");
        }
        beforeTransaction = new TreeMap<>(entries);
    }

    @Override
    public synchronized void commitTransaction() throws DataStoreTransactionException, DataStorageException {
        if (beforeTransaction == null) {
            throw new DataStoreTransactionException("dse.noTransaction");
        }
        beforeTransaction = null;
        save();
    }

    @Override
    public synchronized void rollbackTransaction() throws DataStoreTransactionException {
        if (beforeTransaction == null) {
            throw new DataStoreTransactionException("dse.noTransaction");
        }
        entries.clear();
        entries.putAll(beforeTransaction);
        beforeTransaction = null;
    }

    private void saveUnlessInTransaction() throws DataStorageException {
        if (beforeTransaction == null) {
            save();
        }
    }

    private void load() throws DataStorageException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            props.load(in);
        } catch (IOException e) {
            throw new DataStorageException("dse.readFailed", file.getPath(), e);
        }
        for (String key : props.stringPropertyNames()) {
            if (key.endsWith(".pw")) {
                String handle = key.substring(0, key.length() - 3);
                int iter = Integer.parseInt(props.getProperty(handle + ".iter", "0"));
                entries.put(handle, new PasswordWrapper(props.getProperty(key), props.getProperty(handle + ".code"),
                        props.getProperty(handle + ".salt", ""), iter));
            }
        }
    }

    private void save() throws DataStorageException {
        if (file == null) {
            return;
        }
        Properties props = new Properties();
        for (java.util.Map.Entry<String, PasswordWrapper> e : entries.entrySet()) {
            PasswordWrapper w = e.getValue();
            props.setProperty(e.getKey() + ".pw", w.getPassword() == null ? "" : w.getPassword());
            props.setProperty(e.getKey() + ".code", w.getEncryptionCode() == null ? "" : w.getEncryptionCode());
            props.setProperty(e.getKey() + ".salt", w.getSaltString() == null ? "" : w.getSaltString());
            props.setProperty(e.getKey() + ".iter", Integer.toString(w.getIterationCount()));
        }
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                Files.createDirectories(dir.toPath());
            }
            File tmp = new File(file.getPath() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
                props.store(out, null);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DataStorageException("dse.writeFailed", file.getPath(), e);
        }
    }
}
