/*
 * Keeps gateway configurations in a concurrent in-memory map keyed by configuration id. The map is
 * seeded from a properties map given at construction and lazily merged with the configuration data
 * store on the first getConfiguration call. save stores password fields in a secret store and
 * replaces them with masked values, then persists and caches the configuration. It then activates
 * it by pushing mobile app, email or audit log settings to other managers and sending observers
 * the property-level changes, then notifies cluster peers and event listeners. The inner
 * notification sender handles peer updates and deletes by reloading from the store, informing
 * listeners and activating again. Change detection compares against the properties held before the
 * last save, falling back to the construction-time properties map.
 */
package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.configuration.Settings;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterListenerProvider;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.configuration.listeners.ProfileLoggerListener;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.observer.ConfigurationObserver;
import com.zallador.apigateway.core.observer.ConfigurationUpdateEvent;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.IConfigurationContextSupplier;
import com.zallador.pg.api.IBaseManager;
import com.zallador.pg.common.IAuditlogManager;
import com.zallador.pg.common.ISMTPManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfig;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.policy.IEGPolicyManager;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.commons.lang.StringUtils;

public class ConfigurationManager implements IConfigurationManager, IClusterListenerProvider, IBaseManager {
	public static final String BEAN_NAME = "configManager";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ConfigurationManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
	private static final PGLogger logger = LOG_RES.logger();
	/**
	 * Property keys inside the mobileApp configuration; their values may be a List or an Object
	 * array, both accepted by getPropertiesForType.
	 */
	private static final String MOBILE_APP_DEVICE_TYPES = "mobileAppDeviceTypes";
	private static final String MOBILE_APPLICATIONS = "mobileApplications";
	public static final String STR_MOBILE_APP_CONFIG_ID = "mobileApp";
	/**
	 * Configuration ids matched case-insensitively by savePassword and activateConfiguration to
	 * pick per-id handling.
	 */
	private static final String STR_EMAIL_DEST_CONFIG_ID = "emailDestinationConfig";
	private static final String STR_ES_DEST_CONFIG_ID = "elasticsearchDestinationConfig";
	private static final String STR_ANALYTICS_DS_DEST_CONFIG_ID ="analyticsDataStoreDestinationConfig";
	public static final String STR_CENTRASITE_COMM_DEST_CONFIG_ID ="centraSiteDestinationCommunicationConfig";
	private static final String STR_CENTRASITE_SNMP_DEST_CONFIG_ID ="centraSiteDestinationSNMPConfig";
	private static final String STR_SNMP_DEST_CONFIG_ID ="snmpDestinationConfig";
	private static final String STR_AUDITLOG_DEST_CONFIG_ID = "auditlogDestinationConfig";
	/**
	 * Yields messages such as "ConfigurationManager.save(): <config>", with the method name first
	 * and the detail second.
	 */
	private static final String TRACE_FORMAT = "ConfigurationManager.%s(): %s";

	/**
	 * Static, so shared by every instance: the writer stores a plaintext secret under a handle,
	 * the masked reader returns the masked form put back into properties, and the reader returns
	 * the stored secret for the email settings.
	 */
	private static PassmanStore.PassmanStoreWriter passmanStoreWriter = new PassmanStore.PassmanStoreWriter();
	private static PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
	private static PassmanStore.MaskedPwdReader maskedPwdReader = new PassmanStore.MaskedPwdReader();

	/**
	 * Defaults keyed by configuration id; they seed the cache and act as the change baseline for
	 * any id that has not been saved yet.
	 */
	private Map<String, Map<String, Object>> propertiesMap;
	/** The properties each configuration had before its last save, by configuration id. */
	private Map<String, Map<String, Object>> previousPropertiesMap = new HashMap<>();
	private List<String> dynamicConfigs;
	private List<ConfigurationObserver> observers;
	/**
	 * Static, so every constructor call appends its listener beans to the same shared list;
	 * listeners are called in insertion order.
	 */
	private static List<GatewayEventListener> listeners = new ArrayList<>();
	/**
	 * Concurrent map, so getters can read while saves and cluster notifications write; getAll
	 * hands out its live values view.
	 */
	private Map<String, Configuration> configs = new ConcurrentHashMap<>();
	/**
	 * Volatile so the double-checked lazy load in getConfiguration sees the flag set by another
	 * thread.
	 */
	private volatile boolean initialized = false;

	/**
	 * Looks the handler up on every call instead of holding it in a field.
	 */
	private PersistenceHandler.GatewayPersistenceHandler<String, Configuration> getConfigStore() {
		return PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.CONFIGURATIONS);
	}

	/**
	 * Sends cluster notifications for this manager's entity type and also receives them, since
	 * getNotificationListeners registers this same instance.
	 */
	private class ConfigurationNotificationSender extends AbstractNotificationSender {

		ConfigurationNotificationSender() {
			super(NotifierType.CONFIGURATION_MANAGER);
		}

		@Override
		public void notifyCreate(NotifyData notifyData) {
			// Creation only traces the id; the cache is left as is.
			String id = notifyData.getId();
			trace(String.format(TRACE_FORMAT, "notifyCreate", id));
		}

		@Override
		public void notifyUpdate(NotifyData notifyData) {
			// The originating user travels in the "is.currentUser" property and is set as current
			// user before listeners run.
			if (!notifyData.isEmpty()) {
				String currentUser = (String) notifyData.getProperty("is.currentUser");
				BaseUtils.setCurrentUser(currentUser);
			}
			String id = notifyData.getId();
			trace(String.format(TRACE_FORMAT, "notifyUpdate", id));
			try {
				// Read from the local cache before the reload, so listeners get the pre-update
				// local version as the old configuration.
				Configuration oldConfig = getConfiguration(id);
				Configuration newConfig = getConfigStore().load(id);
				for (GatewayEventListener listener : listeners) {
					// For the settings id, savedSettings is converted to a Settings object with
					// Jackson and any watt key missing from the syncableWattKeys configuration is
					// dropped. With watt keys {a, b} and syncable {a}, the listener sees only a.
					if ("settings".equals(newConfig.getConfigId())) {
						Object savedSettingsObject = newConfig.getProperties().get("savedSettings");
						ObjectMapper objectMapper = new ObjectMapper();
						Settings settings = objectMapper.convertValue(savedSettingsObject, Settings.class);
						Configuration syncableWattConfig = getConfiguration("syncableWattKeys");
						Iterator<String> it = settings.getWattKeys().keySet().iterator();
						while (it.hasNext()) {
							String key = it.next();
		                    //Remove non syncable attributes from payload
							if (!syncableWattConfig.getProperties().containsKey(key)) {
								it.remove();
							}
		                }
						// Properties are copied so replacing savedSettings does not touch
						// newConfig's own map.
						Map<String,Object> newSettingsProperties = new HashMap<>(newConfig.getProperties());
						newSettingsProperties.put("savedSettings", settings);
						Configuration.Builder configBuilder = new Configuration.Builder();
						// The rebuilt configuration carries only the id and properties.
						Configuration updatedConfiguration = configBuilder.withProperties(newSettingsProperties).withConfigId("settings").build();
						listener.onUpdate(updatedConfiguration, oldConfig);
					} else {
						listener.onUpdate(newConfig, oldConfig);
					}
				}
				// Unloading and loading again refreshes the entity the store holds, so getEntity
				// reads the peer's saved version.
				getConfigStore().unload(id);
				getConfigStore().load(id);
				Configuration config = getConfigStore().getEntity(id);
				if (config != null) {
					// The cache is updated before activation, because activation compares these
					// properties against the baseline and notifies observers.
					configs.put(config.getConfigId(), config);
					activateConfiguration(config);
				}
			} catch (Exception e) {
				logger.errorStackTrace("0400.0001", e);
			}
		}

		@Override
		public void notifyDelete(NotifyData notifyData) {
			String id = notifyData.getId();
			trace(String.format(TRACE_FORMAT, "notifyDelete", id));
			try {
				// Listeners are told about the deletion before the entry leaves the cache.
				for (GatewayEventListener listener : listeners) {
					listener.onDelete(id);
				}
				// The entry is taken out of the local cache, and observers compare its properties
				// against its baseline.
				Configuration config = getConfiguration(id);
				// An id that is not cached gets no activation; getConfiguration may first trigger
				// the initial data store load.
				if (config != null) {
					configs.remove(id);
					activateConfiguration(config);
				}
			} catch (Exception e) {
				logger.errorStackTrace("0400.0001", e);
			}
		}
	}

	/**
	 * One sender instance both sends this node's notifications and receives peers' notifications.
	 */
	private ConfigurationNotificationSender configurationNotificationSender = new ConfigurationNotificationSender();

	/**
	 * Fills the cache from propertiesMap before any data store read; the later lazy load merges
	 * stored entries over these. Listener beans are fetched by name and cast, so each named bean
	 * must be a GatewayEventListener.
	 */
	public ConfigurationManager(Map<String, Map<String, Object>> propertiesMap, List<String> dynamicConfigs) {
		logger.debug("0005.0001");
		this.propertiesMap = propertiesMap;
		readConfigsFromProperites(configs);
		this.dynamicConfigs = dynamicConfigs;
		observers = new ArrayList<ConfigurationObserver>();
		listeners.add((GatewayEventListener) BeanConfigUtil.getInstance().getBean("gatewayCacheConfigListener"));
		listeners.add((GatewayEventListener) BeanConfigUtil.getInstance().getBean("defaultKeystoreTruststoreListener"));
		listeners.add((GatewayEventListener) BeanConfigUtil.getInstance().getBean("commonLogConfigListener"));
		listeners.add((GatewayEventListener) BeanConfigUtil.getInstance().getBean("PasswordRestrictionListener"));
		listeners.add((GatewayEventListener) BeanConfigUtil.getInstance().getBean("PasswordExpiryListener"));
		listeners.add((GatewayEventListener) BeanConfigUtil.getInstance().getBean("AccountLockSettingListener"));
		listeners.add((GatewayEventListener) BeanConfigUtil.getInstance().getBean("LDAPConfigListener"));
		listeners.add((GatewayEventListener) BeanConfigUtil.getInstance().getBean("WattPropertyListener"));
		listeners.add((GatewayEventListener) BeanConfigUtil.getInstance()
				.getBean("DenyByIPForFailedAuthFilterListener"));
		listeners.add((GatewayEventListener) BeanConfigUtil.getInstance().getBean("EventsRefreshIntervalListener"));
		listeners.add((GatewayEventListener) BeanConfigUtil.getInstance().getBean("SSOConfigListener"));
		listeners.add((GatewayEventListener) BeanConfigUtil.getInstance().getBean("analyticsDataStoreDestinationConfigListener"));
		listeners.add(ProfileLoggerListener.getInstance());
	}

	/**
	 * Replaces the observer list; registerObserver and unregisterObserver then act on the supplied
	 * list.
	 */
	public void setObservers(List<ConfigurationObserver> observers) {
		this.observers = observers;
	}

	public void registerObserver(ConfigurationObserver observer) {
		observers.add(observer);
	}

	public void unregisterObserver(ConfigurationObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Builds a fresh map from the store first, so properties only fill ids the store lacks, then
	 * putAll overwrites the matching cached entries. The initialized flag is left unchanged.
	 */
	public void readConfigs() {
		Map<String, Configuration> configs = new HashMap<>();
		readConfigsFromDS(configs);
		readConfigsFromProperites(configs);
		this.configs.putAll(configs);
	}

	/**
	 * Checks only keys present in the saved configuration, so a key removed since the baseline
	 * produces no change entry. With baseline {port: "80"} and saved {port: "81", tls: "true"},
	 * both keys are reported, tls with a null old value.
	 */
	private ConfigurationUpdateEvent getConfigurationUpdateEvent(Configuration savedConfig) {
		String configId = savedConfig.getConfigId();
		ConfigurationUpdateEvent event = new ConfigurationUpdateEvent(configId);
		Map<String, Object> props = savedConfig.getProperties();
		for (Map.Entry<String, Object> prop : props.entrySet()) {
			// The baseline is the properties before the last save, else propertiesMap. save records
			// the previous properties before activating. isPropertyChanged returns false when no
			// baseline exists, so the get below never sees a null map.
			if (isPropertyChanged(prop.getKey(), prop.getValue(), configId)) {
				event.addChange(new ConfigurationUpdateEvent.ConfigurationChange(prop.getKey(), prop.getValue(),
						previousPropertiesMap.getOrDefault(configId, propertiesMap.get(configId)).get(prop.getKey())));
			}
		}
		return event;
	}

	private void notifyObservers(ConfigurationUpdateEvent event) {
		// Nothing is sent when there are no observers or no changed properties.
		if (CollectionUtils.eitherNullOrEmpty(observers)) {
			return;
		}
		if (CollectionUtils.eitherNullOrEmpty(event.getChanges())) {
			return;
		}
		// Each observer is isolated; its exception is logged and the loop moves on to the next.
		for (ConfigurationObserver o : observers) {
			try {
				o.onUpdate(event);
			} catch (Exception e) {
				logger.error("0400.9999", "Exception occured while updating the changes in configuration ", e);
			}
		}
	}

	@Override
	public Collection<IClusterListener> getNotificationListeners() {
		// The local list shadows the static listeners field and holds only the notification
		// sender.
		Collection<IClusterListener> listeners = new ArrayList<>();
		listeners.add(configurationNotificationSender);
		return listeners;
	}

	public List<String> getDynamicConfigs() {
		return dynamicConfigs;
	}

	/**
	 * Reads the cache directly, without triggering the lazy data store load done by
	 * getConfiguration.
	 */
	public Configuration getConfigurationDataStoreSafe(String configId) {
		return configs.get(configId);
	}

	/**
	 * Reads the property from the iConfig bean, defaulting to false when it is not set.
	 */
	public boolean getBooleanPropertyFromServer(String propertyName) {
		IConfig config = (IConfig) ConfigProvider.getInstance().getBeanProvider().getBean("iConfig");
		return config.getBooleanProperty(propertyName, false);
	}

	@Override
	public Configuration getConfiguration(String configId) {
		// Double-checked locking: the first caller loads every stored configuration into the
		// cache, merged onto entries from properties. Later calls only read the map. Unknown ids
		// give null.
		if (!initialized) {
			synchronized (this) {
				if (!initialized) {
					readConfigsFromDS(configs);
					initialized = true;
				}
			}
		}
		return configs.get(configId);
	}

	@Override
	public Collection<Configuration> getAll() {
		return configs.values();
	}

	@Override
	public void putConfiguration(Configuration configuration) {
		// Updates the cache only, with no persistence, activation or notifications.
		configs.put(configuration.getConfigId(), configuration);
	}

	public void putConfiguration(String configId, Map<String, Object> properties) {
		putConfiguration(new Configuration.Builder().withConfigId(configId).withProperties(properties).build());
	}

	public void deleteConfiguration(String configurationId) throws Exception {
		// Reads from the store rather than the cache; when the entity exists, it is deleted,
		// dropped from the cache and activated with its own properties, and then peers are sent a
		// delete notification.
		Configuration config = getConfigStore().getEntity(configurationId);
		if (config != null) {
			getConfigStore().deleteEntity(configurationId);
			configs.remove(configurationId);
			activateConfiguration(config);
			configurationNotificationSender.sendDeleteNotification(config.getConfigId());
		}
		// Local listeners receive the Configuration object, whereas peers' listeners receive only
		// the id in notifyDelete.
		for (GatewayEventListener listener : listeners) {
			listener.onDelete(config);
		}
	}

	@Override
	public void deleteEntities(List<String> ids) throws Exception {
		// Deletes in list order; an exception stops the remaining ids.
		for (String id : ids) {
			deleteConfiguration(id);
		}
	}

	@Override
	public void getSoftDependencies(Map<String, List<Map<String, String>>> dependencies, List<String> values) {
		for (String value : values) {
			Configuration configuration = getConfiguration(value);
			if (configuration == null)
				continue;
			Map<String, Object> properties = configuration.getProperties();
			if (properties == null)
				continue;
			List<Map<String, String>> dependentAssets = new ArrayList<>();
			if ("emailDestinationConfig".equals(value)) {
				String truststoreAlias = (String) properties.get("truststoreAlias");
				// A value with no alias adds nothing and moves on to the next value.
				if(StringUtils.isEmpty(truststoreAlias))
					continue;
				TrustStoreManager trustStoreManager = (TrustStoreManager) BeanConfigUtil.getInstance().getBean("trustStoreManager");
				TrustStore trustStore = trustStoreManager.get(truststoreAlias);
				Map<String, String> map = new HashMap<>();
				map.put("id", trustStore.getId());
				map.put("name", trustStore.getKeyStoreName());
				map.put("description", trustStore.getKeyStoreDescription());
				dependentAssets.add(map);
				dependencies.put("truststore", dependentAssets);
			} else if ("passwordExpiry".equals(value)) {
				SearchManager searchManager = (SearchManager)BeanConfigUtil.getInstance().getBean("searchManager");
				UserManager userManager = (UserManager)BeanConfigUtil.getInstance().getBean("userManager");
				String applicableUsers = (String) properties.get("applicableUsers");
				if(StringUtils.isEmpty(applicableUsers))
					continue;
				Set<String> userIds = searchManager.getIdsBasedOnNames("loginId", applicableUsers.replaceAll(";", "\\|"), SearchFactory.TYPES.USERS, "users");
				userManager.getUsersByIds(dependencies,new ArrayList<>(userIds));
			}
		}

	}

	@Override
	public void removeConfiguration(String configId) {
		configs.remove(configId);
	}

	@Override
	public void save(Configuration config) throws Exception {
		// The cluster synchronization check runs before anything is stored or cached.
		configurationNotificationSender.checkAliveClusterSynchronization();
		logger.debug("0005.0002", config.getConfigId());
		trace(String.format(TRACE_FORMAT, "save", config));
		// From here on config holds masked passwords, so the store, the cache and listeners never
		// receive the plaintext fields.
		config = savePassword(config);
		// May trigger the lazy data store load; the result is the rollback target and the old
		// configuration given to listeners.
		Configuration oldConfig = getConfiguration(config.getConfigId());
		// With no previous config, the existing baseline stays.
		if (oldConfig != null) {
			//Keep the previous properties so that changed properties can be detected
			previousPropertiesMap.put(config.getConfigId(), oldConfig.getProperties());
		}
		// Persisted before caching and activation, so a failed activation can restore the store as
		// well as the cache.
		getConfigStore().saveEntity(config.getEntityId(), config);
		putConfiguration(config);
		try {
			activateConfiguration(config);
		} catch (Exception e) {
			//Roll back the changes
			if (oldConfig != null) {
				getConfigStore().saveEntity(config.getEntityId(), oldConfig);
				putConfiguration(oldConfig);
			}
			// After a rollback the exception propagates, so peers are not notified and listeners
			// are not called.
			throw e;
		}
		// Peers are notified only after a successful local activation.
		configurationNotificationSender.sendUpdateNotification(config.getConfigId());
		for (GatewayEventListener listener : listeners) {
			listener.onUpdate(config, oldConfig);
		}
		// Custom content types are registered last, after listeners ran.
		initCustomContentTypes(config);
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Runs the per-id action first, then for every configuration builds the change event and
	 * notifies observers. For mobileApp, device types and applications go to the EGPolicyManager
	 * bean.
	 */
	private void activateConfiguration(Configuration config) throws Exception {
		String configId = config.getConfigId();
		if (STR_MOBILE_APP_CONFIG_ID.equalsIgnoreCase(configId)) {
			IEGPolicyManager egPolicyManager = (IEGPolicyManager) BeanConfigUtil.getInstance().getBean("EGPolicyManager");
			Map<String, Object> properties = config.getProperties();
			Collection<String> deviceTypes = getPropertiesForType(properties, MOBILE_APP_DEVICE_TYPES);
			Collection<String> mobileApps = getPropertiesForType(properties, MOBILE_APPLICATIONS);
			egPolicyManager.updateDeviceTypes(deviceTypes);
			egPolicyManager.updateMobileApplications(mobileApps);
		} else if (STR_EMAIL_DEST_CONFIG_ID.equalsIgnoreCase(configId)) {
			Map<String, Object> properties = config.getProperties();
			updateEmailSettings(config, properties);
		} else if (STR_AUDITLOG_DEST_CONFIG_ID.equalsIgnoreCase(configId)) {
			Map<String, Object> properties = config.getProperties();
			updateAuditLoggerDetails(config, properties);
		}
		ConfigurationUpdateEvent updateEvent = getConfigurationUpdateEvent(config);
		notifyObservers(updateEvent);
	}

	/**
	 * Returns a configuration whose two mobile keys hold the union of existing and incoming
	 * values. HashSet removes duplicates without keeping order, and other incoming properties are
	 * not copied. Existing devices [a] plus incoming [a, b] give {a, b}, stored as Object arrays.
	 */
	public Configuration appendMobileConfigurations(Configuration configuration, Configuration existingConfiguration) {
		Map<String, Object> existingProperties = existingConfiguration.getProperties();
		Collection<String> existingDeviceTypes = getPropertiesForType(existingProperties, MOBILE_APP_DEVICE_TYPES);
		Collection<String> existingMobileApps = getPropertiesForType(existingProperties, MOBILE_APPLICATIONS);
		// No merge is done when both existing lists are empty. The incoming configuration is
		// returned unchanged.
		if (existingDeviceTypes.isEmpty() && existingMobileApps.isEmpty())
			return configuration;
		Map<String, Object> properties = configuration.getProperties();
		Collection<String> deviceTypes = getPropertiesForType(properties, MOBILE_APP_DEVICE_TYPES);
		Collection<String> mobileApps = getPropertiesForType(properties, MOBILE_APPLICATIONS);
		Map<String, Object> combinedProperties = new HashMap<>();
		HashSet<String> combinedDeviceTypes = new HashSet<String>(existingDeviceTypes);
		HashSet<String> combinedMobileApps = new HashSet<String>(existingMobileApps);
		combinedDeviceTypes.addAll(deviceTypes);
		combinedMobileApps.addAll(mobileApps);
		combinedProperties.put(MOBILE_APP_DEVICE_TYPES, combinedDeviceTypes.toArray());
		combinedProperties.put(MOBILE_APPLICATIONS, combinedMobileApps.toArray());
		return new Configuration(configuration.getConfigId(), configuration.getUserName(),
				configuration.getInternalPorts(), combinedProperties);
	}

	private void updateAuditLoggerDetails(Configuration config, Map<String, Object> properties)
			throws Exception {
		// Every property is cast to String, so a non-String value throws ClassCastException; the
		// configuration's user name is passed along as well.
		IAuditlogManager iAuditlogManager = (IAuditlogManager) BeanConfigUtil.getInstance().getBean("isAuditlogManager");
		String loggerName = (String) properties.get("name");
		String isEnabled = (String) properties.get("enabled");
		String isDatabase = (String) properties.get("destination");
		String isAsynchronous = (String) properties.get("mode");
		String isGuaranteed = (String) properties.get("guaranteed");
		String maxQueueSize = (String) properties.get("maximumQueueSize");
		String maxRetries = (String) properties.get("maximumRetries");
		String retryWait = (String) properties.get("waitBetweenRetries");

		iAuditlogManager.setAuditLoggerDetails(loggerName, isEnabled, isDatabase, isAsynchronous, isGuaranteed, maxQueueSize, maxRetries, retryWait, config.getUserName());
	}

	private void updateEmailSettings(Configuration config, Map<String, Object> properties) throws Exception {
		ISMTPManager ismtpManager = (ISMTPManager) BeanConfigUtil.getInstance().getBean("isSMTPManager");
		String host = (String) properties.get("smtpServer");
		String port = (String) properties.get("port");
		String userName = (String) properties.get("userName");
		// The password comes from the secret store under the handle savePassword wrote, because
		// the properties hold only the masked value.
		String password = passmanStoreReader.readSecret("gateway.destination.email.handle");
		String tls = (String) properties.get("tls");
		String truststoreAlias = (String) properties.get("truststoreAlias");
		String internalEmail = (String) properties.get("internalEmail");
		String serviceEmail = (String) properties.get("serviceEmail");
		String charSet = (String) properties.get("defaultEmailCharset");
		String fromEmail = (String) properties.get("fromEmail");

		ismtpManager.saveResourceSettings(charSet, host, tls, port, userName, password, truststoreAlias, internalEmail,
				serviceEmail, fromEmail, config.getUserName());
	}

	/**
	 * A List is returned as is with an unchecked cast. An Object array is copied, with each
	 * element cast to String. Anything else, including a missing key, yields an empty list.
	 */
	private Collection<String> getPropertiesForType(Map<String, Object> properties, String type) {
		Object mobileAppOrDevicesObj = properties.get(type);
		if (mobileAppOrDevicesObj instanceof List)
			return (Collection<String>) mobileAppOrDevicesObj;
		if (!(mobileAppOrDevicesObj instanceof Object[]))
			return Collections.emptyList();
		Object[] mobileAppOrDevicesArray = (Object[]) mobileAppOrDevicesObj;
		Collection<String> mobileAppsOrDevices = new ArrayList<>(mobileAppOrDevicesArray.length);
		for (Object mobileAppOrDevice : mobileAppOrDevicesArray) {
			mobileAppsOrDevices.add((String) mobileAppOrDevice);
		}
		return mobileAppsOrDevices;
	}

	public Collection<String> getWhiteListingIps(String key) {
		// Assumes whiteListingIPs is present; getConfiguration returns null for an unknown id.
		Configuration configuration = getConfiguration("whiteListingIPs");
		return getPropertiesForType(configuration.getProperties(), key);
	}

	private boolean isPropertyChanged(String property, Object newValue, String configId) {
		// A non-empty new value, judged by toString length, counts as changed when it is not equal
		// to the old one. An empty or null new value counts only if the old value was non-empty.
		// For example, "" against null gives false, null against "x" gives true, and "5" against
		// the Integer 5 gives true.
		Map<String, Object> beanProps = previousPropertiesMap.getOrDefault(configId, propertiesMap.get(configId));
		if (beanProps == null)
			return false;
		Object oldValue = beanProps.get(property);
		int newSize = newValue == null ? 0 : newValue.toString().length();
		int oldSize = oldValue == null ? 0 : oldValue.toString().length();
		if (newSize > 0)
			return !newValue.equals(oldValue);
		else
			return (oldSize > 0);
	}

	private static void trace(String message) {
		logger.traceString(message);
	}

	private Configuration savePassword(Configuration config) throws Exception {
		String configId = config.getConfigId();
		// Properties are copied so the caller's configuration map is not modified.
		Map<String, Object> properties = new HashMap<>();
		if (config.getProperties() != null) {
			properties.putAll(config.getProperties());
		}
		if (STR_EMAIL_DEST_CONFIG_ID.equalsIgnoreCase(configId)) {
			save(properties, "gateway.destination.email.handle", "password");
		} else if (STR_ES_DEST_CONFIG_ID.equalsIgnoreCase(configId)) {
			save(properties, "gateway.destination.elasticsearch.handle", "password");
		} else if (STR_ANALYTICS_DS_DEST_CONFIG_ID.equalsIgnoreCase(configId)) {
			save(properties, "gateway.destination.analytics.ds.handle", "password");
			save(properties, "gateway.destination.analytics.ds.keystorepwd.handle", "keystorePassword");
			save(properties, "gateway.destination.analytics.ds.truststorepwd.handle", "truststorePassword");
		} else if (STR_CENTRASITE_COMM_DEST_CONFIG_ID.equalsIgnoreCase(configId)) {
			// The CentraSite password arrives Base64-encoded and is decoded with the gateway
			// charset before storing. The all-asterisk placeholder and null are left undecoded.
			String incomingPassword = (String) properties.get("password");
			if (incomingPassword != null && !"********************************".equals(incomingPassword)) {
				byte[] decodedPassword = Base64.getDecoder().decode(incomingPassword);
				properties.put("password", new String(decodedPassword, Utils.getAPIGatewayCharsetEncoding()));
			}
			save(properties, "gateway.destination.cs.handle", "password");
		} else if (STR_CENTRASITE_SNMP_DEST_CONFIG_ID.equalsIgnoreCase(configId)) {
			save(properties, "gateway.destination.snmp.authpwd.handle", "authorizationPassword");
			save(properties, "gateway.destination.snmp.privacepwd.handle", "privacyPassword");
		} else if (STR_SNMP_DEST_CONFIG_ID.equalsIgnoreCase(configId)) {
			save(properties, "pg.snmp.userTarget.authKey", "authPassword");
			save(properties, "pg.snmp.userTarget.privKey", "privacyPassword");
		}
		// The result keeps the original's other fields and takes the copied properties.
		return new Configuration.Builder(config).withProperties(properties).build();
	}

	private void save(Map<String, Object> properties, String passwordHandle, String passwordFieldName)
			throws Exception {
		// Whatever value the field holds, null included, is handed to the writer, and then the
		// field is replaced by the masked form read back under the same handle.
		String password = (String) properties.get(passwordFieldName);
		storePassword(password, passwordHandle);
		properties.put(passwordFieldName, maskedPwdReader.readSecret(passwordHandle));
	}

	private void storePassword(String password, String passwordHandle) throws Exception {
		passmanStoreWriter.storeSecret(password, passwordHandle);
	}

	private void readConfigsFromDS(Map<String, Configuration> configs) {
		// Each stored configuration is merged onto the entry already cached in this.configs, not
		// onto the target map, and the result is put into the target map.
		Collection<Configuration> allConfigs = getConfigStore().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
		for (Configuration config : allConfigs) {
			Configuration oldConfig = this.configs.get(config.getConfigId());
			if (oldConfig != null) { // merge from existing config.
				config = oldConfig.merge(config);
			}
			configs.put(config.getConfigId(), config);
			// Runs for each loaded configuration; only the customContentTypes id does anything.
			initCustomContentTypes(config);
		}
	}

	private void readConfigsFromProperites(Map<String, Configuration> configs) {
		// computeIfAbsent adds a properties-based entry only for ids the target map lacks, so
		// stored configurations take precedence in readConfigs.
		for (String configId : propertiesMap.keySet()) {
			configs.computeIfAbsent(configId,
					id -> (new Configuration.Builder().withConfigId(id).withProperties(propertiesMap.get(id)).build()));
		}
	}

	public Configuration getConfigFromPorperties(String configId) {
		// Builds a new configuration from the defaults, ignoring the cache and the store.
		return new Configuration.Builder().withConfigId(configId).withProperties(propertiesMap.get(configId)).build();
	}

	/**
	 * Each property key is a content type alias and each value a base content type whose Axis2
	 * message builder and formatter are registered under the alias. A key "application/x-foo+json"
	 * with value "application/json" gets the JSON builder and formatter. Returns early when the
	 * bean, the context or the Axis configuration is missing.
	 */
	private void initCustomContentTypes(Configuration configuration) {
		if (!"customContentTypes".equalsIgnoreCase(configuration.getConfigId())) {
			return;
		}
		IConfigurationContextSupplier ctx =
				(IConfigurationContextSupplier)BeanConfigUtil.getInstance().getBean("configurationcontextsupplier");
		if (ctx == null) {
			return;
		}

		ConfigurationContext configurationContext = ctx.getConfigurationContext();

		if (configurationContext == null) {
			return;
		}

		AxisConfiguration axisConfiguration = configurationContext.getAxisConfiguration();
		if (axisConfiguration == null) {
			return;
		}

		Map<String, Object> properties = configuration.getProperties();
		if (properties != null && !properties.isEmpty()) {
			for(Iterator<Map.Entry<String, Object>> iterator = properties.entrySet().iterator();
						iterator.hasNext();){

				Map.Entry<String, Object> next = iterator.next();
				String baseType = (String) next.getValue();
				axisConfiguration.addMessageBuilder(next.getKey(),
						axisConfiguration.getMessageBuilder(baseType));
				axisConfiguration.addMessageFormatter(next.getKey(),
						axisConfiguration.getMessageFormatter(baseType));
			}
		}
	}
}
