/*
 * Keeps a process-wide map of plaintext secrets, keyed by handle, in front of the platform
 * password manager, which encrypts them at rest. Each write updates the map first and then the
 * password manager. The public store and remove calls then tell other cluster nodes through
 * CredentialManager, while the Internal variants skip that broadcast. Reads first run the
 * inherited cache check for the credential-manager notifier type, then serve from the map and fall
 * back to the password manager on a miss. solveCacheOutOfSync overwrites cached entries with
 * Base64 values found in cluster notify data.
 */
package com.zallador.pg.security;

import com.zallador.apigateway.core.cluster.AbstractNotificationResolver;
import com.zallador.apigateway.core.cluster.ICluster;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.cluster.notifier.ClusterNotifier;
import com.zallador.apigateway.core.manager.CredentialManager;
import com.zallador.apigateway.core.manager.PassmanManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.security.passman.PasswordManager;
import com.wm.security.OutboundPasswordStore;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Set;

/**
 * Serves as the password manager. Keeps a local cache of the secrets which is
 * refreshed from the cluster notify data when it gets out of sync.
 *
 */
public final class ISPassMan extends AbstractNotificationResolver implements IPasswordManager {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISPassMan.class,
        ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final PGLogger log = LOG_RES.logger();
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String SECURE_VALUE = "secureValue";
    /**
     * Plaintext secrets by handle; every read and write of it is done inside synchronized
     * (passManCache), which serves as the lock for the whole class.
     */
    HashMap<String, String> passManCache = new HashMap<>();
    private CredentialManager credentialManager = new CredentialManager();

    /**
     * Declared after the static logging fields, so those are already initialized when the single
     * instance is built during class initialization.
     */
    private static final IPasswordManager _instance = new ISPassMan();

    public static IPasswordManager getInstance() {
        return _instance;
    }

    private ISPassMan() {
        /*
         * Private constructor, the single instance is obtained through getInstance().
         */
    }

    @Override
    public boolean storePassword(String inHandle, String inPw) throws Exception {
        // The cache is updated before the password manager is called, so it holds the new value
        // even if the store returns false or throws.
        synchronized (passManCache) { passManCache.put(inHandle, inPw); }
        // Encrypting the password while saving.
        boolean stored = getPassMan().storePassword(inHandle, new WmSecureString(inPw));
        if (stored) {
            // Other nodes are notified only after the password manager reports success.
            credentialManager.sendUpdate(inHandle, inPw);
        }
        return stored;
    }

    public boolean storePassword(String inHandle, String inPw, String inCode) throws Exception {
        synchronized (passManCache) { passManCache.put(inHandle, inPw); }
        // Same flow as the two-argument store, with the extra code passed through to the password
        // manager.
        boolean stored = getPassMan().storePassword(inHandle, new WmSecureString(inPw), inCode);
        if (stored) {
            credentialManager.sendUpdate(inHandle, inPw);
        }
        return stored;
    }

    @Override
    public boolean storePasswordInternal(String inHandle, String inPw) throws Exception {
        // Caches and stores without sending a cluster update.
        synchronized (passManCache) { passManCache.put(inHandle, inPw); }
        // Encrypting the password while saving.
        return getPassMan().storePassword(inHandle, new WmSecureString(inPw));
    }

    @Override
    public String retrievePassword(String inHandle) throws Exception {
        // check cache on every read from all threads
        checkCacheReliable(NotifierType.CREDENTIAL_MANAGER, this);

        String passwd = "";

        synchronized (passManCache) { passwd = passManCache.get(inHandle); }

        // A cached null or empty string both count as a miss, so an empty value is fetched from
        // the password manager again on every read.
        if (passwd == null || "".equalsIgnoreCase(passwd)) {
            WmSecureString pwd = getPassMan().retrievePassword(inHandle);
            if (pwd != null) {
                // Decrypting the password while retrieving.
                passwd = pwd.toString();
            }
            // The fetched value is cached even when the password manager returned null, in which
            // case the earlier cached null or empty value is put back.
            synchronized (passManCache) { passManCache.put(inHandle, passwd); }
        }
        return passwd;
    }

    public String retrieveEncryptionCode(String inHandle) throws Exception {
        return getPassMan().retrieveEncryptionCode(inHandle);
    }

    @Override
    public boolean removePassword(String inHandle) throws Exception {

        // A null handle is only logged at debug and reported as not removed.
        if (inHandle != null) {
            synchronized (passManCache) { passManCache.remove(inHandle); }
            boolean isSecretRemoved = getPassMan().removePassword(inHandle);
            if(isSecretRemoved) {
                credentialManager.sendDeleteSignal(inHandle);
            }
            // The stored entry is deleted whether or not the password manager removal succeeded.
            removePasswordFromStore(inHandle);
            return isSecretRemoved;
		} else {
			LOG_RES.logger().debugString("Received an empty handle to remove the secret");
			return false;
		}
    }
    public void removePasswordFromStore(String handle) {
		// Any failure while looking up or calling the passmanManager bean is logged at debug and
		// not rethrown.
		try {
			PassmanManager passmanManager = (PassmanManager) BeanConfigUtil.getInstance().getBean("passmanManager");
			passmanManager.delete(handle);
		} catch (Exception e) {
			log.debugString(() -> "Error while removing the password " + handle + ".Reason: " + e.getMessage());
		}
	}

    public boolean removePasswordInternal(String inHandle) throws Exception {
        synchronized (passManCache) { passManCache.remove(inHandle); }
        // Removes locally without sending the cluster delete signal.
        return getPassMan().removePassword(inHandle);
    }

    @Override
    public boolean handleInUse(String inHandle) {
        return getPassMan().handleInUse(inHandle);
    }

    public Set<String> listAllHandles() {
        return null;
    }

    private PasswordManager getPassMan() {
        // The platform password manager is looked up on every call rather than held in a field.
        return OutboundPasswordStore.getSCPasswordManager();
    }


    public void solveCacheOutOfSync() {
        log("solveCacheOutOfSync()");

        final ICluster clusterNotifier = ClusterNotifier.getNotifier();

        // The lock is held for the whole loop so no other thread changes the map while it is
        // walked; put only replaces values of existing keys, so handles absent from the cache are
        // never added here.
        synchronized (passManCache) {
        for (String id : passManCache.keySet()) {

            NotifyData notifyData = clusterNotifier.getNotifyData(NotifierType.CREDENTIAL_MANAGER, id);

            if (notifyData != null) {

                String encoded = (String) (notifyData.getProperty(SECURE_VALUE));

                Base64.Decoder decoder = Base64.getDecoder();
                // The notify property holds Base64 text; it is decoded and the bytes are read as
                // UTF-8 to get the plaintext secret.
                String secureValue = new String(decoder.decode(encoded.getBytes(UTF8)), UTF8);

                passManCache.put(id, secureValue);
            }
        }
        }

    }

    private void log(String txt) {
        log.traceString(() -> "ISPassMan." + txt);
    }
}
