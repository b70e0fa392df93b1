package com.zallador.pg.security;

import com.webmethods.sc.WmSecureString;
import com.zallador.pg.init.BeanConfigUtil;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;

/**
 * WS-Security password callback for the gateway's default keystore: ISPGKeystoreManager sets the
 * keystore alias and password whenever the default keystore changes. A key's password is looked
 * up by the callback's identifier; a key without a password of its own gets the keystore's.
 */
public class ISPGPWCallback implements CallbackHandler {

    private static volatile String keyStoreHandle;
    private static volatile WmSecureString keyStorePwd;

    public static void setKeyStoreHandle(String handle) {
        keyStoreHandle = handle;
    }

    public static String getKeyStoreHandle() {
        return keyStoreHandle;
    }

    public static void setKeyStorePwd(WmSecureString password) {
        keyStorePwd = password;
    }

    public static WmSecureString getKeyStorePwd() {
        return keyStorePwd;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (!(callback instanceof WSPasswordCallback)) {
                throw new UnsupportedCallbackException(callback, "Unrecognized Callback");
            }
            WSPasswordCallback pc = (WSPasswordCallback) callback;
            IKeystoreManager keystoreManager = (IKeystoreManager) BeanConfigUtil.getInstance().getBean("keystore");
            String password = keystoreManager.getAliasPassword(keyStoreHandle, pc.getIdentifier());
            if (password == null && keyStorePwd != null) {
                password = keyStorePwd.toString();
            }
            if (password != null) {
                pc.setPassword(password);
            }
        }
    }
}
