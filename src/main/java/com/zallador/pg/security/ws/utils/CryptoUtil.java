package com.zallador.pg.security.ws.utils;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.IKeystoreManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.Merlin;

/**
 * Builds the WSS4J crypto of the gateway's default keystore and truststore, used by the mediators
 * that sign messages.
 */
public final class CryptoUtil {

    private CryptoUtil() {
    }

    /**
     * Loads the default keystore (and the default truststore, when one is set) as they stand now, so
     * a change of the default keystore takes effect on the next call.
     */
    public static Crypto getMediatorSignatureCrypto() throws WSSecurityException {
        IKeystoreManager ksMgr = (IKeystoreManager) BeanConfigUtil.getInstance().getBean("keystore");
        if (ksMgr == null || ksMgr.getKeyStoreFile() == null) {
            throw new WSSecurityException("0103.0060");
        }
        Merlin crypto = new Merlin();
        crypto.setKeyStore(loadStore(ksMgr.getKeyStoreFile(), ksMgr.getKeyStoreType(), ksMgr.getKeyStorePwd()));
        if (ksMgr.getTrustStoreFile() != null) {
            crypto.setTrustStore(loadStore(ksMgr.getTrustStoreFile(), ksMgr.getTrustStoreType(), ksMgr.getTrustStorePwd()));
        }
        return crypto;
    }

    private static KeyStore loadStore(File file, String type, String password) throws WSSecurityException {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore store = KeyStore.getInstance(type != null && !type.isEmpty() ? type : KeyStore.getDefaultType());
            store.load(in, password != null ? password.toCharArray() : null);
            return store;
        } catch (Exception e) {
            throw new WSSecurityException("0103.0061", e);
        }
    }
}
