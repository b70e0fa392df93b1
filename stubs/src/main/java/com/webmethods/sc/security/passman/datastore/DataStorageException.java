// Stand-in for the host's password manager (not served by any registry): only the members this project calls.
package com.webmethods.sc.security.passman.datastore;

import com.webmethods.sc.LocalizedException;

public class DataStorageException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public DataStorageException(String messageKey, String bundleName, String arg, ClassLoader loader) {
        super(messageKey, new Object[] { arg }, bundleName, loader);
    }

    public DataStorageException(String messageKey, String arg, Throwable cause) {
        super(messageKey, new Object[] { arg }, cause, null, null);
    }
}
