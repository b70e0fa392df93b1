/*
 * Manages keystore entities by keeping the runtime keystore manager, the persisted entity,
 * password-manager entries and other cluster nodes in step. Create and update choose a provider or
 * resolve passwords, hand the keystore to the runtime manager, persist it, re-sync its password
 * handles in passman and then notify peers; the notify callbacks replay the runtime and passman
 * steps on the receiving node. Delete refuses keystores still referenced by an auth server alias'
 * SSL configuration. Once a keystore is removed, its references in the global keystore
 * configuration are cleared. Private key password handles travel as one comma-separated string.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.administration.ISKeyStoreManager;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.RuntimeConstants;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class KeyStoreManager extends BaseManager<KeyStore> {

    /**
     * Property keys inside the global "keystore" configuration; each name key is cleared together
     * with its alias key when the named keystore is deleted.
     */
    public static final String KEYSTORE_SIGNING_ALIAS = "signingAlias";
    public static final String KEYSTORE_NAME = "keystoreName";
    public static final String OUTBOUND_KEY_ALIAS = "outboundKeyAlias";
    public static final String  KEYSTORE = "keystore";
    public static final String  OUTBOUND_KEYSTORE_NAME = "outboundKeystoreName";
    public static final String BEAN_NAME    = "keyStoreManager";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(KeyStoreManager.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();

    private ISKeyStoreManager isKeyStoreManager;

    /**
     * Resolved from the bean container when the manager is constructed, so the "passman" bean must
     * already exist by then.
     */
    private IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");

    public KeyStoreManager() {
        super(NotifierType.KEY_STORE_MANAGER, GatewayEntityType.KEY_STORE);
    }

    public ISKeyStoreManager getIsKeyStoreManager() {
        return isKeyStoreManager;
    }

    public void setIsKeyStoreManager(ISKeyStoreManager isKeyStoreManager) {
        this.isKeyStoreManager = isKeyStoreManager;
    }

    public void create(KeyStore keystore,boolean clusterNode) throws Exception {
        logger.traceString("Creating KeyStore");
        // The JVM vendor decides the provider: on an IBM runtime every type gets IBMJCE, elsewhere
        // PKCS12 gets BC and any other type gets SUN.
        String javaVendor = System.getProperty("java.vendor");
        // Upper-casing with a fixed English locale keeps the "IBM" match independent of the
        // default locale's case rules.
        javaVendor = javaVendor.toUpperCase(Locale.ENGLISH);
        if (javaVendor.contains("IBM")) {
            keystore.setKeyStoreProvider("IBMJCE");
        } else {
            if (keystore.getKeyStoreType().equals("PKCS12")) {
                keystore.setKeyStoreProvider("BC");
            } else {
                keystore.setKeyStoreProvider("SUN");
            }
        }
        // Runtime creation runs first, so a failure there leaves nothing persisted, no passman
        // change and no notification.
        isKeyStoreManager.create(keystore,clusterNode);
        getPersistenceHandler().saveEntity(keystore.getEntityId(), keystore);
        updatePassman(keystore);
        // Peers receive keystore.getId(), while the entity is saved under getEntityId();
        // notifyCreate on the receiving side looks the keystore up by the id it is given.
        NotifyData notifyData = new NotifyData(NotifierType.KEY_STORE_MANAGER, keystore.getId());
        notifyData.setProperty("caller", keystore.getCaller());
        sendCreateNotification(notifyData);
        logger.traceString("Succesfully created KeyStore");
    }

    /**
     * Re-stores each password handle's current value under the same handle: every non-blank entry
     * of the comma list, then the keystore password. For "h1, ,h2" the middle entry trims to empty
     * and is skipped, while h1 and h2 are processed. Any failure is rethrown as a plain Exception
     * carrying only the original message.
     */
    private void updatePassman(KeyStore keyStore) throws Exception {
        try {
            String keyStorePwd = keyStore.getKeyStorePassword();
            String pkPasswords = keyStore.getPkPasswordsList();
            if (null != pkPasswords && !pkPasswords.trim().isEmpty()) {
                String[] pkPasswordsList = pkPasswords.split(",");
                for (int i = 0; i < pkPasswordsList.length; i++) {
                    if (!pkPasswordsList[i].trim().isEmpty()) {
                        String pwd = passman.retrievePassword(pkPasswordsList[i]);
                        passman.storePassword(pkPasswordsList[i], pwd);
                    }
                }
            }
            if (null != keyStorePwd && !keyStorePwd.trim().isEmpty()) {
                String pwd = passman.retrievePassword(keyStorePwd);
                passman.storePassword(keyStorePwd, pwd);
            }
        } catch (Exception e) {
            throw new Exception("Passman Syncing failed: " + e.getMessage());
        }
    }

    public void update(KeyStore keyStore,boolean clusterNode) throws Exception {
        logger.traceString("Updating KeyStore");
        // A keystore password that starts with the handle prefix is swapped for the password it
        // names before the runtime manager sees it; other values pass through unchanged.
        if (!isEmpty(keyStore.getKeyStorePassword())
                && keyStore.getKeyStorePassword().startsWith(RuntimeConstants.KEY_STORE_PASSWORD_HANDLE_PREFIX)) {
            keyStore.setKeyStorePassword(passman.retrievePassword(keyStore.getKeyStorePassword()));
        }
        isKeyStoreManager.update(keyStore,clusterNode);
        getPersistenceHandler().saveEntity(keyStore.getEntityId(), keyStore);
        updatePassman(keyStore);
        NotifyData notifyData = new NotifyData(NotifierType.KEY_STORE_MANAGER, keyStore.getId());
        notifyData.setProperty("caller", keyStore.getCaller());
        sendUpdateNotification(notifyData);

    }

    public KeyStore get(String id) {
        KeyStore keyStore = getPersistenceHandler().getEntity(id);
        // The supplier form builds the message only when trace logging is enabled.
        logger.traceString(() -> "read keystore - " + id + ": " + (keyStore == null ? "null" : keyStore.getKeyStoreName()));
        return keyStore;
    }

    public List<KeyStore> getAll() {
        logger.traceString("read all available keystore");
        return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
    }

    public void delete(String id) throws Exception {
        logger.traceString(() -> "delete keystore - " + id);
        KeyStore keyStore = get(id);
        StringBuilder errorContent = new StringBuilder();
        // A keystore used by an auth server alias cannot be deleted; the message names the first
        // such alias found.
        if (isAssociated(keyStore, errorContent)) {
            LocalizedMessage msg = LOG_RES.newMessage("0001.0211", new Object[]{errorContent});
            throw new RuntimeException(msg.getMessage());
        }
        // The runtime delete runs even when no stored entity was found, but the persistence,
        // passman, notification and configuration steps run only for an existing keystore.
        isKeyStoreManager.delete(id,BaseUtils.getCurrentUser());
        if (keyStore != null) {
            getPersistenceHandler().deleteEntity(id);
            deletePassmanEntries(keyStore.getKeyStorePassword(), keyStore.getPkPasswordsList());
            NotifyData notifyData = new NotifyData(NotifierType.KEY_STORE_MANAGER, keyStore.getId());
            notifyData.setProperty("caller", BaseUtils.getCurrentUser());
            // Password handles travel in the notification because receiving nodes can no longer
            // read them from the deleted entity.
            notifyData.setProperty("keyStorePassword", keyStore.getKeyStorePassword());
            notifyData.setProperty("pkPasswordsList", keyStore.getPkPasswordsList());
            sendDeleteNotification(notifyData);
            deleteKeyFromGlobalKeystoreDefinitons(id);
        }
    }

    /**
     * Returns true at the first auth server alias whose SSL configuration holds this keystore and
     * writes that alias' error text into errorContent; a null keystore is never associated.
     */
    private boolean isAssociated(KeyStore keyStore, StringBuilder errorContent) {
        if (keyStore != null) {
            IAliasManager am = (IAliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
            List<Alias> authServers = am.getAliasByType(AliasType.authServerAlias);
            for (Alias authServer : authServers) {
                // The cast relies on getAliasByType returning only auth server aliases for this
                // type.
                AuthServerAlias as = (AuthServerAlias) authServer;
                AuthServerAlias.SSLConfig sslConf = as.getSslConfig();
                if (sslConf != null && sslConf.hasKeystore(keyStore)) {
                    errorContent.append(as.getAuthServerForErrorMsg());
                    return true;
                }
            }
        }
        return false;
    }

    private void deleteKeyFromGlobalKeystoreDefinitons(String id) throws Exception {
        IConfigurationManager configurationManager = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
        Configuration keystoreConfig = configurationManager.getConfiguration(KEYSTORE);
        // Copied into a new map so entries can be changed before a new Configuration is built.
        Map<String, Object> properties = new HashMap<>(keystoreConfig.getProperties());
        boolean propertiesUpdated = false;

        String keyStoreName = (String) properties.get(OUTBOUND_KEYSTORE_NAME);
        // Outbound and signing references are checked separately; a keystore used for both has
        // both pairs cleared in a single save.
        if (keyStoreName.equals(id)) {
            properties.put(OUTBOUND_KEYSTORE_NAME, "");
            properties.put(OUTBOUND_KEY_ALIAS, "");
            propertiesUpdated = true;
        }
        keyStoreName = (String) properties.get(KEYSTORE_NAME);
        if (keyStoreName.equals(id)) {
            properties.put(KEYSTORE_NAME, "");
            properties.put(KEYSTORE_SIGNING_ALIAS, "");
            propertiesUpdated = true;
        }
        // The configuration is saved only when at least one reference was cleared.
        if (propertiesUpdated) {
            Configuration config = new Configuration.Builder()
                    .withConfigId(KEYSTORE)
                    .withProperties(properties)
                    .build();
            configurationManager.save(config);
        }
    }

    /**
     * Replaces handle-prefixed passwords with their stored values in place and leaves plain values
     * untouched, for the keystore password and each alias password. The list is rebuilt in order
     * with commas between entries. String.split drops trailing empty entries, so "a,b," comes back
     * as "a,b", while "," splits to no entries and hits the early return, leaving the list as it
     * was.
     */
    public void setPasswordsFromHandle(KeyStore keyStore) throws Exception {
        if (!isEmpty(keyStore.getKeyStorePassword())
                && keyStore.getKeyStorePassword().startsWith(RuntimeConstants.KEY_STORE_PASSWORD_HANDLE_PREFIX)) {
            keyStore.setKeyStorePassword(passman.retrievePassword(keyStore.getKeyStorePassword()));
        }
        String pkPasswordsList = keyStore.getPkPasswordsList();
        if (!isEmpty(pkPasswordsList)) {
            String[] aliasPasswords = pkPasswordsList.split(",");
            if (aliasPasswords == null || aliasPasswords.length <= 0) {
                return;
            }
            StringBuilder aliasPwdBuilder = new StringBuilder();
            for (int i = 0; i < aliasPasswords.length; i++) {
                if (!isEmpty(aliasPasswords[i]) && aliasPasswords[i]
                        .startsWith(RuntimeConstants.KEY_STORE_PASSWORD_HANDLE_PREFIX)) {
                    aliasPasswords[i] = passman.retrievePassword(aliasPasswords[i]);
                }
                aliasPwdBuilder.append(aliasPasswords[i]);
                // A separator goes only between entries, so three entries produce two commas and
                // no trailing one.
                if (i < aliasPasswords.length - 1) {
                    aliasPwdBuilder.append(",");
                }
            }
            keyStore.setPkPasswordsList(aliasPwdBuilder.toString());
        }
    }

    private boolean isEmpty(String stringToCheck) {
        return stringToCheck == null || stringToCheck.isEmpty();
    }

    /**
     * Names come out in the order getAll returns the keystores.
     */
    public String[] listKeyStoreNames() {
        List<String> keyStoreName = new ArrayList<>();
        List<KeyStore> keyStoreList = getAll();
        for (KeyStore keyStore : keyStoreList) {
            keyStoreName.add(keyStore.getKeyStoreName());
        }
        return keyStoreName.toArray(new String[0]);
    }

    @Override
    public void notifyCreate(NotifyData notifyData) {
        super.notifyCreate(notifyData);
        String id = notifyData.getId();
        logger.traceString(() -> "KeyStoreManagerNotificationSender notifyCreate: cache for id: " + id);
        try {
            // Reloaded by the notified id, and a missing entity is skipped silently; the runtime
            // step is told it is running on a cluster node.
            KeyStore keyStore = get(id);
            if (keyStore != null) {
                keyStore.setCaller((String) notifyData.getProperty("caller"));
                isKeyStoreManager.create(keyStore,true);
                updatePassman(keyStore);
            }
        } catch (Exception e) {
            logger.errorStackTrace("0400.0001", e);
        }
    }

    @Override
    public void notifyUpdate(NotifyData notifyData) {
        super.notifyUpdate(notifyData);
        String id = notifyData.getId();
        logger.traceString(() -> "KeyStoreManagerNotificationSender notifyUpdate: cache for id: " + id);
        try {
            KeyStore keyStore =  getPersistenceHandler().getEntity(id);
            if (keyStore != null) {
                keyStore.setCaller((String) notifyData.getProperty("caller"));
                isKeyStoreManager.update(keyStore,true);
                updatePassman(keyStore);
            }
        } catch (Exception e) {
            logger.errorStackTrace("0400.0001", e);
        }
    }

    @Override
    public void notifyDelete(NotifyData notifyData) {
        // The entity is already gone, so local runtime and passman cleanup use the caller and
        // handles carried in the notification. Errors are logged, so super.notifyDelete still runs
        // afterwards.
        String id = notifyData.getId();
        try {
            if (id != null) {
                isKeyStoreManager.delete(id,(String) notifyData.getProperty("caller"));
                deletePassmanEntries((String) notifyData.getProperty("keyStorePassword"),
                        (String) notifyData.getProperty("pkPasswordsList"));
            }
        } catch (Exception e) {
            logger.errorStackTrace("0400.0001", e);
        }
        super.notifyDelete(notifyData);
    }

    public PersistenceHandler.GatewayPersistenceHandler<String, KeyStore> getKeyStorePersistenceHandler() {
        return getPersistenceHandler();
    }

    @Override
    public void deleteEntities(List<String> ids) throws Exception {
        // Deletes one keystore at a time; the first failure, such as an associated keystore, stops
        // the loop, and keystores deleted before it stay deleted.
        for (String id : ids) {
            delete(id);
        }
    }
    /**
     * Removes the keystore password handle and every comma-separated handle, skipping null or
     * blank input. Failures are logged and swallowed, so the delete that called this carries on.
     */
    private void deletePassmanEntries(String keyStorePassword,String pkPasswordsList) throws Exception{
        try {
            if(StringUtils.isNotBlank(keyStorePassword))
                passman.removePassword(keyStorePassword);
            if(StringUtils.isNotBlank(pkPasswordsList)) {
                String[] items=pkPasswordsList.split(",");
                if(null!=items && items.length!=0) {
                    for(String pwdHandle:items) {
                        passman.removePassword(pwdHandle);
                    }
                }
            }
        } catch(Exception e) {
            logger.errorString("Error while deleting passman entries");
            logger.errorStackTrace(e.getMessage(), e);
        }
    }
}
