package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.administration.ISTrustStoreManager;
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
import com.zallador.pg.utils.RuntimeConstants;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This is the managing class used to manage our API Gateway Truststore
 * definitions
 *
 */
public class TrustStoreManager extends BaseManager<TrustStore> {

	private static final String KEY_STORE_PASSWORD = "keyStorePassword";

	public static final String BEAN_NAME = "trustStoreManager";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(TrustStoreManager.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger LOGGER = LOG_RES.logger();
    /**
     * Both flags are read once when the class loads, so later log level changes are not reflected
     * in the guarded logging.
     */
    private static final boolean IS_TRACE_ENABLED = LOGGER.isTraceEnabled();
    private static final boolean IS_DEBUG_ENABLED = LOGGER.isDebugEnabled();

    public static final String TRUSTSTORE_NAME = "truststoreName";
    public static final String OUTBOUND_TRUSTSTORE_NAME = "outboundTruststoreName";
    /**
	 * Reference to *internal server* truststore management operations
	 */
	private ISTrustStoreManager isTrustStoreManager;
	
	private IPasswordManager passman;
	
	public TrustStoreManager() {
		super(NotifierType.TRUSTSTORE_MANAGER, GatewayEntityType.TRUST_STORE);
		// The password manager is looked up at construction, so the "passman" bean must already be
		// registered then.
		this.passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
	}

	/**
	 * Retreives the *internal server* truststore management operations
	 * 
	 * @return An instance of a class which when through the
	 * com.zallador.apigateway.core.administration.ISTrustStoreManager interface
	 */
	public ISTrustStoreManager getIsTrustStoreManager() {
		return isTrustStoreManager;
	}

	/**
	 * Sets the interface to *internal server* truststore management operations
	 * 
	 * @param isTrustStoreManager
	 *            An instance of a class which when through the
	 *            com.zallador.apigateway.core.administration.ISTrustStoreManager
	 *            interface
	 */
	public void setIsTrustStoreManager(ISTrustStoreManager isTrustStoreManager) {
		this.isTrustStoreManager = isTrustStoreManager;
	}

	/**
	 * Creates a new TrustStore. It is stored in the persistent storage.
	 * 
	 * @param trustStore
	 *            The TrustStore to be created
	 * @throws Exception
	 *             If there was a problem creating the TrustStore.
	 */
	public void create(TrustStore trustStore) throws Exception {
        LOGGER.traceString("Creating TrustStore");
        
        // The key store provider follows the running JVM's vendor. An IBM JVM gets "IBMJCE" and
        // any other vendor gets "SUN". Any provider the caller set on the TrustStore is
        // overwritten.
        String javaVendor = System.getProperty("java.vendor");
		// Uppercasing with the English locale keeps the "IBM" match independent of the default
		// locale's casing rules.
		javaVendor = javaVendor.toUpperCase(Locale.ENGLISH);
		if (javaVendor.contains("IBM")) 
		{
			trustStore.setKeyStoreProvider("IBMJCE"); 
		        
		} else {
			trustStore.setKeyStoreProvider("SUN"); 
		}

		// first communicate with the internal server and only then with the store
		isTrustStoreManager.create(trustStore);
		// If the internal server call above throws, nothing is persisted, no password is stored
		// and no other node is notified.
		getPersistenceHandler().saveEntity(trustStore.getEntityId(), trustStore);
		// This runs after the entity is saved, so a password sync failure leaves the TrustStore
		// persisted but no create notification sent.
		updatePassman(trustStore);
		NotifyData notifyData = new NotifyData(NotifierType.TRUSTSTORE_MANAGER, trustStore.getId());
		notifyData.setProperty("caller", trustStore.getCaller());
		sendCreateNotification(notifyData);
		if (IS_TRACE_ENABLED)
        {
            LOGGER.traceString("Succesfully created TrustStore");
        }
	}

	/**
	 * Modifies a TrustStore and saves it in the persistent storage.
	 * 
	 * @param trustStore
	 *            The TrustStore to be updated
	 * @throws Exception
	 *             If there is a problem updating the TrustStore
	 */
	public void update(TrustStore trustStore) throws Exception {
        if (IS_TRACE_ENABLED)
        {
            LOGGER.traceString("Updating TrustStore");
        }
		isTrustStoreManager.update(trustStore);
		getPersistenceHandler().saveEntity(trustStore.getEntityId(), trustStore);
		updatePassman(trustStore);
		NotifyData notifyData = new NotifyData(NotifierType.TRUSTSTORE_MANAGER, trustStore.getId());
		notifyData.setProperty("caller", trustStore.getCaller());
		sendUpdateNotification(notifyData);
		if (IS_TRACE_ENABLED)
        {
            LOGGER.traceString("Succesfully updated TrustStore");
        }
	}

	/**
	 * Deletes a TrustStore. Only removed if it is not
	 * associated with a Auth Server Alias. If the TrustStore cannot be
	 * located a log statement will be written and no exception will be thrown.
	 * 
	 * @param trustStoreName
	 *            The name of the TrustStore to be deleted.
	 * @throws Exception
	 *             If there is a problem deleting or associating the TrustStore.
	 */
	public void delete(String trustStoreName) throws Exception {

        if (IS_TRACE_ENABLED)
        {
            LOGGER.traceString("Deleting TrustStore - " + trustStoreName);
        }

		// A missing TrustStore is not an error. The method only traces and returns.
		TrustStore trustStore = this.get(trustStoreName);
		if (trustStore != null) {
			StringBuilder errorContent = new StringBuilder();
			// The check stops at the first auth server alias that references this TrustStore, so
			// the error names only that one alias.
			if (isAssociated(trustStore, errorContent)) {
				LocalizedMessage msg = LOG_RES.newMessage("0001.0211", new Object[] { errorContent });
				throw new RuntimeException(msg.getMessage());
			}
			isTrustStoreManager.delete(trustStore);
			getPersistenceHandler().deleteEntity(trustStoreName);
			if (StringUtils.isNotBlank(trustStore.getKeyStorePassword())) {
				passman.removePassword(trustStore.getKeyStorePassword());
			}
			NotifyData notifyData = new NotifyData(NotifierType.TRUSTSTORE_MANAGER, trustStore.getId());
			notifyData.setProperty("caller", trustStore.getCaller());
			// The password handle travels in the notification because receiving nodes handle the
			// delete without reading the entity, which is already removed from persistence here.
			notifyData.setProperty(KEY_STORE_PASSWORD, trustStore.getKeyStorePassword());
			sendDeleteNotification(notifyData);
			// Global keystore settings are cleared last, after the delete notification has gone
			// out.
			deleteTruststoreFromGlobalKeystoreDefinitons(trustStoreName);
		} else if (IS_TRACE_ENABLED){
            LOGGER.traceString("Deleting TrustStore - Cannot locate the TrustStore with name - " + trustStoreName);
        }
	}

	/**
	 * An alias counts as a reference through its SSL config or through its local introspection
	 * config. The latter is compared by TrustStore name.
	 */
	private boolean isAssociated(TrustStore trustStore, StringBuilder errorContent) {
		IAliasManager am = (IAliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");

		List<Alias> authServers = am.getAliasByType(AliasType.authServerAlias);
		for (Alias authServer : authServers) {
			AuthServerAlias as = (AuthServerAlias) authServer;

			AuthServerAlias.SSLConfig sslConf = as.getSslConfig();
			if (sslConf != null && sslConf.hasTruststore(trustStore)) {
				errorContent.append(as.getAuthServerForErrorMsg());
				return true;
			}

			AuthServerAlias.LocalIntrospectionConfig localIntro = as.getLocalIntrospectionConfig();
			if (localIntro != null && localIntro.getTrustStoreAlias() != null
					&& localIntro.getTrustStoreAlias().equals(trustStore.getKeyStoreName())) {
				errorContent.append(as.getAuthServerForErrorMsg());
				return true;
			}
		}
		return false;
	}
	
    /**
     * Any "keystore" configuration entry naming this TrustStore, inbound or outbound, is reset to
     * an empty string. The configuration is saved only if at least one entry changed.
     */
    private void deleteTruststoreFromGlobalKeystoreDefinitons(String trustStoreName) throws Exception {
        IConfigurationManager configurationManager = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
        Configuration keystoreConfig = configurationManager.getConfiguration("keystore");

        // Changes go to a copy, so the map held by the loaded configuration is left untouched
        // until the save.
        Map<String, Object> properties = new HashMap<>(keystoreConfig.getProperties());

        boolean propertiesUpdated = false;
        
        String configurationTruststoreName = (String) properties.get(TrustStoreManager.OUTBOUND_TRUSTSTORE_NAME);
        if (configurationTruststoreName.equals(trustStoreName)) {
            properties.put(TrustStoreManager.OUTBOUND_TRUSTSTORE_NAME, "");
            propertiesUpdated = true;
        }

        configurationTruststoreName = (String) properties.get(TrustStoreManager.TRUSTSTORE_NAME);
        if (configurationTruststoreName.equals(trustStoreName)) {
            properties.put(TrustStoreManager.TRUSTSTORE_NAME, "");
            propertiesUpdated = true;
        }

        if (propertiesUpdated)
        {
            // The saved configuration is rebuilt from only its id and the edited properties.
            Configuration config = new Configuration.Builder().withConfigId("keystore").withProperties(properties).build();
            configurationManager.save(config);
        }
    }

	/**
	 * Retrieves a TrustStore by its name.
	 * 
	 * @param trustStoreName
	 *            The name of the TrustStore to search for.
	 * @return The found TrustStore. If a TrustStore cannot be found <code>null</code> is
	 *         returned and a log statement will be written, no exception will be thrown.
	 */
	public TrustStore get(String trustStoreName) {
		if (IS_TRACE_ENABLED)
        {
            LOGGER.traceString("Reading TrustStore - " + trustStoreName);
        }
		TrustStore trustStore = getPersistenceHandler().getEntity(trustStoreName);

		if (trustStore == null) {
			if (IS_TRACE_ENABLED)
	        {
	            LOGGER.traceString("Cannot locate the TrustStore with name - " + trustStoreName);
	        }
		}

		return trustStore;
	}

	/**
	 * @return All available TrustStores. Can be an empty list.
	 */
	public List<TrustStore> getAll() {
		if (IS_TRACE_ENABLED)
        {
            LOGGER.traceString("Reading all available TrustStores...");
        }
		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
	}

	/**
	 * Replaces a password handle on the given TrustStore with the decrypted password.
	 * 
	 * @param trustStore
	 *            The TrustStore whose password is resolved.
	 * @throws Exception
	 *             If there was a problem deciphering the password.
	 */
	public void setTrustStorePassword(TrustStore trustStore) throws Exception {
		String trustStorePwd = trustStore.getKeyStorePassword();

		// Only values starting with either password handle prefix are resolved. A null, empty or
		// plain password is left as it is.
		if (trustStorePwd != null && !trustStorePwd.isEmpty()
				&& (trustStorePwd.startsWith(RuntimeConstants.KEY_STORE_PASSWORD_HANDLE_PREFIX)
						|| trustStorePwd.startsWith(RuntimeConstants.KEY_TRUSTSTORE_PASSWORD_HANDLE_PREFIX))) {
			trustStore.setKeyStorePassword(passman.retrievePassword(trustStorePwd));
		}
	}

	/**
	 * Retrieves all available configured TrustStore names.
	 * 
	 * @return A array containing all available configured TrustStore names. Can be
	 *         empty.
	 */
	public String[] listTrustStoreNames() {
		List<String> trustStoreName = new ArrayList<String>();
		List<TrustStore> trustStoreList = getAll();
		for (TrustStore trustStore : trustStoreList) {
			trustStoreName.add(trustStore.getKeyStoreName());
		}
		// The result is an empty array when no TrustStores exist.
		return trustStoreName.toArray(new String[0]);
	}

	/**
	 * The password is looked up by its handle and stored again under the same handle. A null or
	 * empty password is skipped. Any failure is rethrown as a plain Exception carrying only the
	 * original message.
	 */
	private void updatePassman(TrustStore trustStore) throws Exception {
		try {
			String trustStorePwd = trustStore.getKeyStorePassword();

			if (trustStorePwd == null || trustStorePwd.isEmpty()) {
				return;
			}

			String pwd = passman.retrievePassword(trustStorePwd);
			passman.storePassword(trustStorePwd, pwd);
		} catch (Exception e) {
			throw new Exception("Passman Syncing failed: " + e.getMessage());
		}
	}

    @Override
    public void notifyCreate(NotifyData notifyData) {
        // Receiving nodes read the TrustStore from shared persistence and apply it to their own
        // internal server. If the entity is absent, nothing is done.
        super.notifyCreate(notifyData);
        String id = notifyData.getId();
        if (IS_DEBUG_ENABLED) {
            LOGGER.debug("TrustStoreManagerNotificationSender notifyCreate: cache for id: " + id);
        }
        TrustStore trustStore = get(id);
        try {
            if (trustStore != null) {
            	trustStore.setCaller((String) notifyData.getProperty("caller"));
				isTrustStoreManager.create(trustStore);
                updatePassman(trustStore);
            }
        } catch (Exception e) {
            LOGGER.errorStackTrace("0400.0001", e);
        }
    }

    @Override
    public void notifyUpdate(NotifyData notifyData) {
        super.notifyUpdate(notifyData);
        String id = notifyData.getId();
        if (IS_DEBUG_ENABLED) {
            LOGGER.debug("TrustStoreManagerNotificationSender notifyUpdate: cache for id: " + id);
        }
        TrustStore trustStore = get(id);
        try {
            if (trustStore != null) {
            	trustStore.setCaller((String) notifyData.getProperty("caller"));
				isTrustStoreManager.update(trustStore);
                updatePassman(trustStore);
            }
        } catch (Exception e) {
            LOGGER.errorStackTrace("0400.0001", e);
        }
    }

    @Override
    public void notifyDelete(NotifyData notifyData) {
        String id = notifyData.getId();
        if (IS_DEBUG_ENABLED) {
            LOGGER.debug("TrustStoreManagerNotificationSender notifyDelete: cache for id: " + id);
        }
        try {
            if (id != null) {
				// The delete goes by id and caller only, as the entity can no longer be read from
				// persistence.
				isTrustStoreManager.delete(id, (String) notifyData.getProperty("caller"));
                if (StringUtils.isNotBlank((String) notifyData.getProperty(KEY_STORE_PASSWORD))) {
					passman.removePassword((String) notifyData.getProperty(KEY_STORE_PASSWORD));
                }
            }
        } catch (Exception e) {
            LOGGER.errorStackTrace("0400.0001", e);
        }
        // The base notification handling runs last and runs even if the local cleanup above
        // failed.
        super.notifyDelete(notifyData);
    }

    public PersistenceHandler.GatewayPersistenceHandler<String, TrustStore> getTrustStorePersistenceHandler() {
        return getPersistenceHandler();
    }

    @Override
    public void deleteEntities(List<String> ids) throws Exception {
        // Deletion stops at the first id that fails. TrustStores already deleted stay deleted.
        for (String id : ids) {
            this.delete(id);
        }
    }
}
