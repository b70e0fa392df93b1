// Stand-in for the host's password manager (not served by any registry): only the members this project calls.
package com.webmethods.sc.security.passman.datastore;

import com.webmethods.sc.LocalizedException;

public class DataStoreTransactionException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public DataStoreTransactionException(String messageKey) {
        super(messageKey, new Object[0], null, null);
    }
}
