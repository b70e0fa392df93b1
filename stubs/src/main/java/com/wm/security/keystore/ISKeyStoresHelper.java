// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.security.keystore;

import com.webmethods.sc.WmSecureString;

/** The passwords of the host's keystore and truststore aliases; an unknown alias gives an empty one. */
public final class ISKeyStoresHelper {

    private ISKeyStoresHelper() {
    }

    public static WmSecureString getKeystorePassword(String alias) {
        ISKeyStoreManager manager = ISKeyStoreManager.getInstance();
        return new WmSecureString(manager.storePassword(manager.keyStores, alias));
    }

    public static WmSecureString getTrustStorePassword(String alias) {
        ISKeyStoreManager manager = ISKeyStoreManager.getInstance();
        return new WmSecureString(manager.storePassword(manager.trustStores, alias));
    }
}
