// Stand-in for the host's password manager (not served by any registry): only the members this project calls.
package com.webmethods.sc.security.passman.datastore;

import com.webmethods.sc.security.passman.PasswordWrapper;

/** Keeps password wrappers by handle in a file, with optional transactions. */
public interface DataStore {

    void setFileName(String fileName) throws DataStorageException;

    PasswordWrapper retrieve(String handle) throws DataStorageException;

    void store(String handle, PasswordWrapper wrapper) throws DataStorageException;

    PasswordWrapper remove(String handle) throws DataStorageException;

    String[] listHandles() throws DataStorageException;

    void beginTransaction() throws DataStoreTransactionException, DataStorageException;

    void commitTransaction() throws DataStoreTransactionException, DataStorageException;

    void rollbackTransaction() throws DataStoreTransactionException, DataStorageException;
}
