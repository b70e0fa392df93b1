/*
 * Manages HTTP, HTTPS and websocket port configurations held in the gateway configuration store.
 * It keeps them matched across cluster nodes and forwards access-control changes to an
 * ISPortManager. Local changes are written to the store and to the "configManager" configuration
 * views, then announced to other nodes by the inner notification sender as an id string or
 * NotifyData. A receiving node reloads the entry, rebuilds a normalised property map with
 * getCreateConfiguration and hands a PortUpdateEvent to the registered PortObservers. Internal
 * ports belong to a main port through its internalPort and comma-separated addInternalPorts
 * properties. The isPortManager field must be set through setIsPortManager before the create,
 * access-mode or service-lookup paths run, because they dereference it.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.administration.ISPortManager;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterListenerProvider;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.manager.helper.PortPasswords;
import com.zallador.apigateway.core.observer.PortObserver;
import com.zallador.apigateway.core.observer.PortUpdateEvent;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.config.IPortManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.persistence.PersistenceHandlerUtil;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each public mutator works on the shared store and the configuration views first, and only the
 * cluster-aware variants then broadcast through portNotificationSender.
 */
public class PortManager implements IPortManager, IClusterListenerProvider {
	
	/**
	 * Used as a key inside the delete-notification string built by deletePortOnCluster.
	 */
	public static final String STR_IS_USERID = "ISuserID";
	public static final String PRIMARY = "primary";
	public static final String STR_WMROOT = "WmRoot";
	public static final String STR_REV_INVOKE = "revinvoke";
	
	public static final String PORT_ERROR_NO_LISTENER_DEFINED_FOR_SPECIFIED_KEY = "No listener defined for specified key";
	public static final String NO_LISTENER_DEFINED = "No listener defined";
	public static final String SUCCESSFULLY_DELETED_MESSAGE = "successfully deleted";
	public static final String CREATE_ON_CLUSTER = "$createOnCluster";
	public static final String STR_ACCESS_MODE = "accessMode";
	public static final String STR_IP_ACCESS_TYPE = "ipAccessType";
	public static final String STR_LISTENER_KEY = "listenerKey";
	public static final String STR_PORT = "port";
	public static final String STR_REQUEST_SERVICE_STATUS = "requestServiceStatus";
	public static final String IS_SUCCESS_PROP = "isSuccess";
	public static final String STR_NEW_TYPE = "newtype";
	public static final String STR_INCLUDE = "include";
	public static final String STR_EXCLUDE = "exclude";
	public static final String STR_GLOBAL  = "global";
	public static final String STR_ALLOW_BY_DEFAULT = "allow";
 	public static final String STR_DENY_BY_DEFAULT = "deny";
	public static final String STR_HOSTS_LIST = "hostsList";
	public static final String STR_SERVICES = "services";
	public static final String STR_APIS = "apis";
	/**
	 * Shared reader that getCreateConfiguration uses to fill real secrets into rebuilt
	 * configurations. getPortsFromStore instead creates a MaskedPwdReader on each call.
	 */
	private static PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PortManager.class,
            ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();
    
    /**
     * Starts as the constructor's ArrayList. After setObservers it is an unmodifiable view, and
     * from then on registerObserver and unregisterObserver throw UnsupportedOperationException
     * from add or remove, so those two must run before setObservers.
     */
    private List<PortObserver> observers;

    /**
     * One sender instance both sends outgoing notifications and is returned by
     * getNotificationListeners, so this node receives cluster notifications through the same
     * object.
     */
    private PortNotificationSender portNotificationSender = new PortNotificationSender();
    
    /**
     * The persistence handler is looked up again on every call rather than held in a field.
     */
    private PersistenceHandler.GatewayPersistenceHandler<String, Configuration> getConfigStore() {
		return PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.CONFIGURATIONS);
	}
    
    public static final String HTTP_LISTENER_PREFIX = "HTTPListener@";
    public static final String HTTPS_LISTENER_PREFIX = "HTTPSListener@"; 
    
    private ISPortManager isPortManager;
    
    /**
     * Receives PORT_MANAGER notifications from other nodes. Each notify method catches and logs
     * every exception, so one failed notification does not break the cluster listener.
     */
    private class PortNotificationSender extends AbstractNotificationSender {

		PortNotificationSender() {
			super(NotifierType.PORT_MANAGER);
		}
		
         /**
         * onCreate will be triggered on all the other nodes in the cluster.
         */
		@Override
		public void notifyCreate(NotifyData notifyData) {
			// The id is a port config id. It is loaded into the store cache first, so getEntity
			// can see an entry that only another node has written so far.
			String id = notifyData.getId();
			if (LOG_RES.logger().isDebugEnabled()) {
				logger.debug("PortNotificationSender notifyCreate: cache for id: " + id);
			}
			
			try {
				// Create path: the configuration is normalised as new, observers are told, then
				// the local configuration views are resynchronised with the store.
				getConfigStore().load(id);
				Configuration config = getConfigStore().getEntity(id);
				if (config != null) {
					createPortConfiguration(config);
					configurationUpdateAllPorts();
				}
			} catch (Exception e) {
				logger.errorStackTrace("0400.0001", e);
			}
			
		}
		
        /**
         * onUpdate will be triggered on all the other nodes in the cluster.
         */
		@Override
		public void notifyUpdate(NotifyData notifyData) {
			String id = notifyData.getId();			
			
			if (LOG_RES.logger().isDebugEnabled()) {
				logger.debug("PortNotificationSender notifyUpdate: " + notifyData);
			}
			
			try {

				// The previous copy is read before unloading so that its primary flag can be
				// compared with the fresh one below.
				Configuration oldConfig = getConfigStore().getEntity(id);
				Map<String, Object>	oldProperties = null;
				if(oldConfig != null)
					oldProperties =  oldConfig.getProperties();
								
				// Unload followed by load forces a fresh read from persistence instead of
				// returning the cached copy.
				getConfigStore().unload(id);
				getConfigStore().load(id);
				Configuration config = getConfigStore().getEntity(id);
				//If primary property wasn't set and has changed to true then it is a duplicate port
				boolean primary = false;
				if (config.getProperties().get(PRIMARY) != null) {
					primary = Boolean.parseBoolean(config.getProperties().get(PRIMARY).toString());
				}
				// isSetPrimary is only worked out when the new primary is true. For example, an
				// old primary of "false" with a new one of "true" gives false, and an old "true"
				// with a new "true" gives true.
				boolean isSetPrimary = false;
				if(primary) {
					isSetPrimary = isPrimaryPropertySet(oldProperties);
				}
				// A null updateType comes from changePortOnCluster(Configuration) and means a full
				// update through the observers and a view refresh. The named types come from the
				// overload with updateType and only replay that single change on ISPortManager.
				// Any other value does nothing.
				Object updateType = notifyData.getProperty("updateType");
				if (updateType == null) {
					updatePortConfiguration(config, false, isSetPrimary);
					configurationUpdateAllPorts();
				}else if ("changeIPAccessMode".equals(updateType)) {
					isPortManager.changeIPAccessMode(config);
				}else if ("changeAccessMode".equals(updateType)) {
					isPortManager.changeAccessMode(config);
				}else if ("updateAPIs".equals(updateType)) {
					isPortManager.updateAPIs(config);
				}else if ("updateHosts".equals(updateType)) {
					isPortManager.updateHostsList(config);
				}
			} catch (Exception e) {
				logger.errorStackTrace("0400.0001", e);
			}
		}
		
		/**
		 * Check if primary property was set to "true"
		 */
		private boolean isPrimaryPropertySet(Map<String, Object> oldProperties) {
			// Defaults to true, so a missing old map or a missing old primary key counts as
			// already set.
			boolean isSetPrimary = true;
			//check if its a duplicate port
			if(oldProperties != null) {
				Object oOldPrimary = oldProperties.get(PRIMARY);
				if(oOldPrimary != null) {
					isSetPrimary = Boolean.parseBoolean(oOldPrimary.toString());
				}
			}
			return isSetPrimary;
		}
		
        /**
         * onDelete will be triggered for all the other nodes within the cluster.
         */
		@Override
		public void notifyDelete(NotifyData notifyData) {
			// The id here is the comma-separated key=value string built by deletePortOnCluster,
			// not a config id.
			String deleteString = notifyData.getId();
			if (LOG_RES.logger().isDebugEnabled()) {
				logger.debug("PortNotificationSender notifyDelete: " + deleteString);
			}
			try {
				deletePortConfiguration(deleteString);
				configurationUpdateAllPorts();
			} catch (Exception e) {
				logger.errorStackTrace("0400.0001", e);
			}
			
			// Runs even when the delete path above threw. If the string has no listenerKey pair,
			// null is passed to unload.
			String listenerKey = getKeyFromDeleteNotifyId(STR_LISTENER_KEY, notifyData.getId());
			getConfigStore().unload(listenerKey);
		}
		
		/**
		 * Splits on commas, then on "=", and keeps only pieces with exactly two parts. For
		 * example, "listenerKey=HTTPListener@5555,pkg=WmRoot,ISuserID=Administrator" maps
		 * listenerKey to HTTPListener@5555. A value that contains "=" is dropped.
		 */
		private String getKeyFromDeleteNotifyId(String key, String notifyId) {
			Map<String, String> deleteProperties = new HashMap<String, String>();
			String[] propStrings = notifyId.split(",");
			for (String property : propStrings) {
				String[] keyValuePair = property.split("=");
				if (keyValuePair != null && keyValuePair.length == 2) {
					deleteProperties.put(keyValuePair[0], keyValuePair[1]);
				}
			}
			if (deleteProperties.isEmpty()) return null;
			return deleteProperties.get(key);
		}
		
		/**
		 * Resynchronises the configuration views with the store in two passes. It first puts every
		 * stored port, then removes each HTTP/HTTPS listener entry whose id is no longer among the
		 * stored ports. Websocket entries are added by the first pass but never checked by the
		 * second, because only the two HTTP prefixes are tested.
		 */
		private void configurationUpdateAllPorts() {
		    IConfigurationManager configurationManager = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
			Collection<Configuration> portsCollection = getPortsFromStore();
        	
        	// leave port configurations on views
			for (Configuration port : portsCollection) {
				configurationManager.putConfiguration(port);
			}
			
			// remove port configurations from views
			Collection<Configuration> allConfigurations = configurationManager.getAll();
			for (Configuration configuration : allConfigurations) {
				String configId = configuration.getConfigId();
				if (configId != null && 
					(configId.startsWith(HTTP_LISTENER_PREFIX) || 
					 configId.startsWith(HTTPS_LISTENER_PREFIX))) {
					boolean configIdFound = false;
					// Linear search through the stored ports for each view entry, so the cost is
					// the number of view entries times the number of ports.
					for (Configuration port : portsCollection) {
						if (port.getConfigId().equals(configId)) {
							configIdFound = true;
							break;
						}
					}
				
					if (!configIdFound) {
						configurationManager.removeConfiguration(configuration.getConfigId());
					}
				}
			}
		}
	}
	
	public PortManager() {
		logger.debug("0009.0001");
		// A mutable list, so observers can be registered until setObservers replaces it.
		observers = new ArrayList<PortObserver>();
	}
	
	public void setObservers(List<PortObserver> observers) {
		this.observers = Collections.unmodifiableList(observers);
	}
	
	public void registerObserver(PortObserver observer) {
		observers.add(observer);
	}
	
	public void unregisterObserver(PortObserver observer) {
		observers.remove(observer);
	}
	
	private void createPortConfiguration(Configuration config) throws Exception {
		// A create differs from an update only by isCreate=true, which clears oldPkg, listenerKey
		// and a "Regular" listenerType, and by never marking the event as primary.
		updatePortConfiguration(config, true, false);
	}
	
	private void updatePortConfiguration(Configuration config, boolean create, boolean isSetPrimary) throws Exception {
		// Normalise, then wrap every property in an event, then notify the observers. A failing
		// observer does not stop the others.
		Configuration createConfig = getCreateConfiguration(config, create);
		
		PortUpdateEvent updateEvent = getConfigurationUpdateEvent(createConfig, isSetPrimary);
		
		notifyObservers(updateEvent);
	}
	
	private void deletePortConfiguration(String deleteString) throws Exception {
		// Same key=value parsing as getKeyFromDeleteNotifyId, for example "pkg=WmRoot" becomes pkg
		// → "WmRoot". A builder without withConfigId gives a configuration whose only content is
		// these properties, and that is what observers receive in onDelete.
		Map<String, Object> deleteProperties = new HashMap<String, Object>();
		String[] propStrings = deleteString.split(",");
		for (String property : propStrings) {
			String[] keyValuePair = property.split("=");
			if (keyValuePair != null && keyValuePair.length == 2) {
				deleteProperties.put(keyValuePair[0], keyValuePair[1]);
			}
		}
		
		Configuration deleteConfig = new Configuration.Builder().withProperties(deleteProperties).build();
		PortUpdateEvent deleteEvent = getConfigurationUpdateEvent(deleteConfig, false);
		notifyObserversForDelete(deleteEvent);         
	}
	
	/**
	 * Delete internal port configuration
	 * @param internalListenerKey the key of the internal port.
	 */
	private void deleteInternalPort(String internalListenerKey) {
			// getPortFromStore logs an error when the key is absent, so a missing internal port
			// produces an error entry but no delete. isInternalPort=true stops deletePortFromStore
			// from recursing into internal ports of an internal port.
			if (getPortFromStore(internalListenerKey) != null) {
				deletePortFromStore(internalListenerKey, true, null/*nu need when delete this internal port*/);
			}
	}
	/*
	 * Delete the Internal Port when delete main Port.
	 * */
	public void deleteInternalPorts(String configId, String internalListenerKey) {
		// The main port must still be in the store, because internalPort and addInternalPorts are
		// read from it. The method returns without deleting anything when the main port, its
		// internalPort property or the key is null.
		Configuration config = getPortFromStore(configId);
		if (config == null) {
			logger.error("0009.0008", configId);
			return;
		}
		
		Object internalPortProperty = config.getProperties().get("internalPort");
		if (internalPortProperty == null || internalListenerKey == null) {
			return;
		}
		String internalPort = String.valueOf(internalPortProperty);
		
		deleteInternalPort(internalListenerKey);
		
		String addInternalPorts = (String) config.getProperties().get("addInternalPorts");
		if (addInternalPorts != null) {
			String[] moreInternalPorts = addInternalPorts.split(",");
			for (String addInternalPort : moreInternalPorts) {
				if (!addInternalPort.isEmpty()) {
					// Additional keys are made by swapping the first occurrence of the main
					// internal port number in the key. For example, key HTTPListener@6000 with
					// addInternalPorts "6001,,6002" yields HTTPListener@6001 and
					// HTTPListener@6002. The empty entry is skipped.
					String addInternalListenerKey = internalListenerKey.replaceFirst(internalPort, addInternalPort);
					deleteInternalPort(addInternalListenerKey);
				}
			}
		}
	}
	
	public Configuration getCreateConfiguration(Configuration config, boolean isCreate) {
		// Builds a fresh map from a fixed list of keys, so any property not listed, including
		// "port" unless it is an Integer, is left out of the result.
		Map<String, Object> createProperties = new HashMap<String, Object>();
		Map<String, Object> getProperties = config.getProperties();
		List<String> createCopyList = Arrays.asList(
				new String[] {"pkg", "factoryKey", "maxQueue", "portDescription", "portAlias", "minThread", 
						"maxThread", "threadPriority", "keepAliveTimeout", "internalPort", "internalPortDescription",
						"internalEnable", "internalBindAddress", "internalSsl", "listenerType", "listenerKey", "ssl", "keyStore", "alias", "trustStore", 
						"proxyHost", "maxConnections", "enabled","clientAuth","krbJaasContext","krbClientPrincipal",
						"krbClientPassword","retype_krbClientPassword","bindAddress", "certChain", "krbServicePrincipal", "krbServicePrincipalForm",
						"password", "username", STR_ACCESS_MODE, STR_IP_ACCESS_TYPE, STR_HOSTS_LIST, STR_SERVICES,
						STR_APIS, PRIMARY});
		
		for (String element : createCopyList) {
			// Keys missing from the source are still put, with a null value, so every listed key
			// is present in the result.
			createProperties.put(element, getProperties.get(element));
		}
		// "enabled" is read as a String. A null or any value other than "true" (ignoring case)
		// gives "no".
		boolean enabled = Boolean.parseBoolean((String) getProperties.get("enabled"));
		createProperties.put("enable", enabled?"yes":"no");
		// On create there is no previous package or listener key yet. On update, oldPkg keeps the
		// current pkg so that a later step can tell whether the package changed.
		if (isCreate) {
			createProperties.put("oldPkg", null);
			createProperties.put(STR_LISTENER_KEY, null);
			if ((getProperties.get("listenerType") != null) && (getProperties.get("listenerType").equals("Regular"))) {
				createProperties.put("listenerType", null);
			}
		} else {
			createProperties.put("oldPkg", getProperties.get("pkg"));
		}
		// An Integer port becomes its decimal string, for example 5555 becomes "5555". Any other
		// type, including an existing String, is not copied.
		if (getProperties.get("port") instanceof Integer) {
			int port = (Integer) getProperties.get("port");
			createProperties.put("port", Integer.toString(port));
		}
		// Boolean.valueOf on a null or unrecognised value gives "false", so threadPool is always
		// present as "true" or "false".
		createProperties.put("threadPool", Boolean.valueOf((String) getProperties.get("threadPool")).toString());
		
		// The default applies only when the key is absent from the source. A key present with a
		// null value keeps null.
		if (!getProperties.containsKey("krbServicePrincipalForm")) {
			createProperties.put("krbServicePrincipalForm", "hostbased");
		} 
		
		// accessMode falls back to "allow" when it is missing or null, while ipAccessMode is
		// always overwritten with "Allow".
		if (createProperties.get("accessMode") == null) {
			createProperties.put("accessMode", "allow");
		}
		createProperties.put("ipAccessMode", "Allow");
		
		addInternalPortProperties(createProperties);
		
		// Id, user name and internal ports are taken unchanged from the source configuration. Only
		// the properties are rebuilt.
		Configuration newConfig = new Configuration.Builder().withProperties(createProperties).withConfigId(config.getConfigId()).withUserName(config.getUserName()).withInternalPorts(config.getInternalPorts()).build();

		PortPasswords portPaswwords = new PortPasswords(newConfig);
		
		// Secrets are resolved through the shared reader, so the returned configuration is the one
		// with the secrets filled in, not newConfig itself.
		return portPaswwords.retrieveSecrets(passmanStoreReader);
	}
	
	/**
	 * 
	 * Add listener properties for internal port (only internalPort in the config).
	 */
	private void addInternalPortProperties(Map<String, Object> createProperties) {
		// All three values are cast to String, so a non-String value here throws
		// ClassCastException.
		String internalPort = (String) createProperties.get("internalPort");
		String internalSSL = (String) createProperties.get("internalSsl");
		String internalBindAddress = (String) createProperties.get("internalBindAddress");
		
		if (internalPort == null || internalPort.isEmpty()) {
			return;
		}
		if ("-1".equals(internalPort)) {//for UI to remove current value of internal port
			createProperties.remove("internalPort");
			return;
		}
		
		boolean internalSsl = Boolean.valueOf(internalSSL);
		// For example, internalPort "6000", internalSsl "true" and an empty bind address give
		// HTTPSListener@6000.
		String internalListener = HTTP_LISTENER_PREFIX + internalPort;
		if (internalSsl) {
			internalListener = HTTPS_LISTENER_PREFIX + internalPort;
		}
		if (internalBindAddress != null && !internalBindAddress.isEmpty()) {
			internalListener += "@" + internalBindAddress;
		}
		
		//we must call getConfigStore().load because internal port may not exist in the store - load fills config
		Configuration internalPortConfig = getConfigStore().load(internalListener);
		// When the internal listener is not stored, only the values copied by
		// getCreateConfiguration remain.
		if (internalPortConfig == null) return;
		
		IConfigurationManager configurationManager = (IConfigurationManager) ConfigProvider.getInstance().
													 getBeanProvider().getBean("configManager");
		if (configurationManager != null) {
			// The internal listener is also placed in the configuration views so that they contain
			// it alongside the main port.
			configurationManager.putConfiguration(internalPortConfig);
		}
		// The internal listener's own stored values replace the internalSsl, internalBindAddress
		// and internalEnable values copied from the main port. The other values are added under
		// new keys, some with a lower-case letter after "internal", such as internalkeyStore.
		Map<String, Object> internalProperties = internalPortConfig.getProperties();
	    
		String portAlias = (String) internalProperties.get("portAlias");
	    createProperties.put("internalPortAlias", portAlias);
	    
	    String ssl = (String) internalProperties.get("ssl");
	    createProperties.put("internalSsl", ssl);

	    String clientAuth = (String) internalProperties.get("clientAuth");
	    createProperties.put("internalClientAuth", clientAuth);

	    String bindAddress = (String) internalProperties.get("bindAddress");
	    createProperties.put("internalBindAddress", bindAddress);

	    String keyStore = (String) internalProperties.get("keyStore");
	    createProperties.put("internalkeyStore", keyStore);

	    String trustStore = (String) internalProperties.get("trustStore");
	    createProperties.put("internaltrustStore", trustStore);

	    String pkg = (String) internalProperties.get("pkg");
	    createProperties.put("internalPkg", pkg);
	    
	    // A missing or non-"true" enabled value on the internal listener gives "no".
	    boolean enabled = Boolean.parseBoolean((String) internalProperties.get("enabled"));
		createProperties.put("internalEnable", enabled?"yes":"no");
		
		String internalAlias = (String) internalProperties.get("alias");
		createProperties.put("internalalias", internalAlias);
		
	}

	/**
	 * Build NotUpdate object that is used 
	 * 1) for notification of another cluster node:
	 *    changes should be not empty to correctly write configuration to configuration views
	 * 2) for notification of observers about changes:
	 *    internalPort changes will be trigger listener creation and deletion.
	 */
	private PortUpdateEvent getConfigurationUpdateEvent(Configuration savedConfig, boolean isSetPrimary) {
		
		String configId = savedConfig.getConfigId();
		// The event carries the config id, user, internal ports and primary flag from the saved
		// configuration.
		PortUpdateEvent event = new PortUpdateEvent(configId);
		event.setUserName(savedConfig.getUserName());
		
		//Register property changes
		Map<String, Object> props = savedConfig.getProperties();
		
		event.setInternalPorts(savedConfig.getInternalPorts()); 
		
		event.setPrimary(isSetPrimary);
		
		// Every property becomes a change with a null third argument, so observers see the full
		// current state rather than a difference from the previous one.
		for (Map.Entry<String, Object> prop : props.entrySet()) {
			event.addChange(new PortUpdateEvent.PortChange(prop.getKey(),prop.getValue(), null));
		}
		return event;
	}
	
	private void notifyObservers(PortUpdateEvent event) {
		// A null or empty observer list means nothing to notify.
		if (CollectionUtils.eitherNullOrEmpty(observers)) {
			return;
		}
		for (PortObserver o : observers) {
			try {
				// Each call is inside its own try block, so one observer throwing does not stop
				// the rest from being called.
				o.onUpdate(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void notifyObserversForDelete(PortUpdateEvent event) {
		if (CollectionUtils.eitherNullOrEmpty(observers)) {
			return;
		}
		for (PortObserver o : observers) {
			try {
				o.onDelete(event);
			} catch (Exception e) {
				// A failed delete is logged at debug level only, with just the config id.
				logger.debugString(()-> "Exception in notifyObserversForDelete for port id: " + event.getConfigId());
			}
		}
	}

	@Override
	public Collection<IClusterListener> getNotificationListeners() {
		// A new list is built on each call, holding the single shared sender.
		Collection<IClusterListener> listeners = new ArrayList<IClusterListener>();
		listeners.add(portNotificationSender);
		return listeners;
	}

	public void deletePortOnCluster(String listenerKey, String pkg, String userName) {
		// For example, ("HTTPListener@5555", "WmRoot", "Administrator") gives
		// "listenerKey=HTTPListener@5555,pkg=WmRoot,ISuserID=Administrator". Receivers split it on
		// "," and "=", so a value containing either character will not be read back as sent.
		String configString = STR_LISTENER_KEY + "=" + listenerKey + ",pkg=" + pkg + "," + STR_IS_USERID + "=" + userName; 
		
		logger.debug("0009.0004", configString);
		
		portNotificationSender.sendDeleteNotification(configString);
	}


	public void createPortOnCluster(Configuration config) throws Exception {
		logger.debug("0009.0002", config.getConfigId());
		
		// Only the id travels. Receivers load the configuration from the shared store, so it must
		// be saved before this is called.
		portNotificationSender.sendCreateNotification(config.getConfigId());
	}

	public void changePortOnCluster(Configuration config) throws Exception {
		logger.debug("0009.0003", config.getConfigId());
		
		// Sent without updateType, so receiving nodes run the full update path with observers and
		// a view refresh.
		portNotificationSender.sendUpdateNotification(config.getConfigId());
	}
	
	public void changePortOnCluster(Configuration config, String updateType) throws Exception {
		logger.debug("0009.0003", config.getConfigId());
		
		// The updateType property selects which single ISPortManager call the receivers replay.
		NotifyData notifyData = new NotifyData(NotifierType.PORT_MANAGER, config.getConfigId());
		notifyData.setProperty("updateType", updateType);
		
		portNotificationSender.sendUpdateNotification(notifyData);
	}
	

	
	public Configuration getPortByListenerKey(String listenerKey) {
		// Linear scan over getPortsFromStore, which can also delete ports marked with the
		// no-listener message. The first match is returned, and a null listenerKey never matches.
		Collection<Configuration> ports = getPortsFromStore();
		for (Configuration port : ports) {
			String localListenerKey = (String) port.getProperties().get(STR_LISTENER_KEY);
			if (localListenerKey != null && localListenerKey.equals(listenerKey)) {
				return port;
			}
		}
		return null;
	}

	public Configuration getPrimaryPortFromStore()
	{
		// Only a String property exactly equal to "true" counts, and the first such port wins if
		// several are marked.
		Collection<Configuration> ports = getPortsFromStore();
		for (Configuration port : ports) {
			String primary = (String) port.getProperties().get(PRIMARY);
			if (primary != null && primary.equals("true")) {
				return port;
			}
		}
		return null;
	}
	
	public Collection<Configuration> getPortsFromStore() {
		// Every stored configuration is fetched and then filtered by config id below.
		Collection<Configuration> configurations = getConfigStore().getAllByQuery(
				GatewayQueryHelper.buildGetAllQuery());
        // A port whose message starts with the no-listener text is deleted from the store as a
        // side effect of listing and is left out of the returned collection. With a null
        // internal listener key its internal ports are left in place.
        Collection<Configuration> portConfigurations = new ArrayList<Configuration>();
        // Secrets in the returned list come from the masked reader, so callers get masked values
        // rather than real passwords.
        SecretsStore.Reader secretStoreReader = new PassmanStore.MaskedPwdReader();
        for (Configuration configuration : configurations) {
            if (isPortConfiguration(configuration)) {
                String message = (String) configuration.getProperties().get("message");
                if (CollectionUtils.neitherNullNorEmpty(message) && message.startsWith(PORT_ERROR_NO_LISTENER_DEFINED_FOR_SPECIFIED_KEY)) {
                	deletePortFromStore(configuration.getConfigId(), false, null);
                	continue;
                }
                PortPasswords portPasswords = new PortPasswords(configuration);
                portConfigurations.add(portPasswords.retrieveSecrets(secretStoreReader));
            }
        }
        return portConfigurations;
    }
	
	public boolean isPortConfiguration(Configuration configuration) {
        // Ids starting with "HTTP" (case-sensitive, which covers both listener prefixes) or
        // "websocket" in any case count as ports.
        return (configuration.getConfigId() != null && (configuration.getConfigId().startsWith("HTTP")
        		|| configuration.getConfigId().toLowerCase().startsWith("websocket")));
    }

	public Configuration createPort(Configuration portConfig, boolean createOnCluster) throws Exception {
		LOG_RES.logger().traceString("start createPort() port config id: " + portConfig.getConfigId());
		try {
			String addInternalPorts = (String) portConfig.getProperties().get("addInternalPorts");
			if (addInternalPorts != null) {
			    // Numbering starts at 1 and advances only for non-empty entries. For example,
			    // "6001,,6002" yields registrationPort_1 → "6001:alias" and registrationPort_2 →
			    // "6002:alias".
			    int i = 1;
				Map<String, String> internalPortsMap = new HashMap<String, String>();
				String[] moreInternalPorts = addInternalPorts.split(",");
				for (String addInternalPort : moreInternalPorts) {
					if (!addInternalPort.isEmpty()) {
					    // The alias is looked up through a full store scan for each entry. When
					    // none is found, StringBuilder appends "null", giving "6001:null".
					    String portAlias = getPortAlias(addInternalPort);
					    StringBuilder sbPort = new StringBuilder();
                        sbPort.append(addInternalPort).append(":").append(portAlias);
						internalPortsMap.put("registrationPort_"+i, sbPort.toString());
						i++;
					}
				}
				Map<String, Object> propertiesMap = new HashMap<String, Object>();
				// The properties are copied into a new HashMap so the rebuilt configuration does
				// not share its map with the one passed in.
				propertiesMap.putAll(portConfig.getProperties());
				portConfig = new Configuration.Builder(portConfig).withProperties(propertiesMap).withInternalPorts(internalPortsMap).build();
			} else {
				Map<String, Object> propertiesMap = new HashMap<String, Object>();
				propertiesMap.putAll(portConfig.getProperties());
				portConfig = new Configuration.Builder(portConfig).withProperties(propertiesMap).build();
		}
		
          	getIsPortManager().createPort(portConfig, createOnCluster);
        	return portConfig;
		} catch (Exception e) {
			// The error is logged twice, as a coded message and as a stack trace, and then
			// rethrown so the caller still sees the failure.
			LOG_RES.logger().error("0009.0010", e.getMessage(), portConfig.getConfigId());
			LOG_RES.logger().errorStackTrace(e.getMessage(), e);
			throw e;
		}
	}
	
	public Configuration.Builder saveAccessModeAndIpAccessType(Configuration oldPortConfig, Configuration portConfig) {

        // For each access setting, a non-null old value wins over the value in portConfig.
        Map<String, Object> oldPortConfigProperties = oldPortConfig.getProperties();
        Map<String, Object> portConfigProperties = portConfig.getProperties();

        //copy properties from old port configuration to the new port config
        Map<String, Object> properties = new HashMap<String, Object>(portConfigProperties);
        // The hosts list is copied together with ipAccessType and only when ipAccessType is set,
        // even if the old hosts list is null.
        if(oldPortConfigProperties.get(STR_IP_ACCESS_TYPE) != null) {
        	properties.put(STR_IP_ACCESS_TYPE, oldPortConfigProperties.get(STR_IP_ACCESS_TYPE));
        	properties.put(STR_HOSTS_LIST, oldPortConfigProperties.get(STR_HOSTS_LIST));
        }
        if(oldPortConfigProperties.get(STR_ACCESS_MODE) != null) {
        	properties.put(STR_ACCESS_MODE, oldPortConfigProperties.get(STR_ACCESS_MODE));
        }
        if(oldPortConfigProperties.get(STR_SERVICES) != null) {
        	properties.put(STR_SERVICES, oldPortConfigProperties.get(STR_SERVICES));
        }
        if(oldPortConfigProperties.get(STR_APIS) != null) {
        	properties.put(STR_APIS, oldPortConfigProperties.get(STR_APIS));
        }
        // A builder is returned so the caller can add more before building.
        Configuration.Builder builder = new Configuration.Builder(portConfig).withProperties(properties).withInternalPorts(portConfig.getInternalPorts());
		return builder;
	}



	public Configuration saveInternalPorts(Configuration config, String internalPkg,
			boolean internalSsl, String internalBindAddress, boolean isInitOrUpdateCall) throws Exception {
		// One prefix is chosen for the main internal port and every additional one, so all of them
		// share the same SSL setting.
		String listenerPrefix = HTTP_LISTENER_PREFIX;
		if (internalSsl) {
			listenerPrefix = HTTPS_LISTENER_PREFIX;
		}
		
		//create internal port
		if (config.getProperties().get("internalPort") != null) {
			// Integer.parseInt throws NumberFormatException for a non-numeric value. A value of 0
			// or less returns the configuration unchanged and also skips the additional ports
			// below.
			String internalPort = String.valueOf(config.getProperties().get("internalPort"));
			if (Integer.parseInt(internalPort) <= 0) {
				return config;
			}
			
			saveInternalPort(internalPkg, isInitOrUpdateCall, listenerPrefix, internalPort, internalBindAddress);
			
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.putAll(config.getProperties());
			// The internal settings used to build the listener keys are recorded on the returned
			// configuration, so deletePortFromStore(Configuration) can rebuild the same keys
			// later.
			properties.put("internalBindAddress", internalBindAddress);
			properties.put("internalSsl", String.valueOf(internalSsl));
			properties.put("internalPkg", internalPkg);
			config = new Configuration.Builder().withProperties(properties)
						.withConfigId(config.getConfigId())
						.withUserName(config.getUserName())
						.withInternalPorts(config.getInternalPorts()).build();
		}
		
		//create  all additional internal ports from addInternalPorts property
		String addInternalPorts = (String) config.getProperties().get("addInternalPorts");
		// Additional ports are processed even when internalPort is absent.
		if (addInternalPorts != null) {
			String[] moreInternalPorts = addInternalPorts.split(",");
			for (String addInternalPort : moreInternalPorts) {
				if (!addInternalPort.isEmpty()) {
					saveInternalPort(internalPkg, isInitOrUpdateCall, listenerPrefix, addInternalPort, internalBindAddress);
				}
			}
		}
		
		return config;
	}

	/**
	 * 
	 * A call (via creation event) to create internal port.
	 */
	private void saveInternalPort(String internalPkg, boolean isInitOrUpdateCall, String listenerPrefix, String internalPort, String internalBindAddress) throws Exception {
		internalPort = listenerPrefix + internalPort;
		if (internalBindAddress != null && !internalBindAddress.isEmpty()) {
			internalPort += "@" + internalBindAddress;
		}
		
		boolean portFromService = false;
		//get configuration for internal port. Internal port should be added by IS to the store first.
		Configuration internalPortConfig = getPortFromStore(internalPort);
		
		// When the store has no entry, the listener is fetched from the IS service, and only then
		// is it written to the store below.
		if (internalPortConfig == null) {
			internalPortConfig = getIsPortManager().getPortFromService(internalPort, internalPkg);
			portFromService = true;
		}
		
		if (isInitOrUpdateCall) {
			// updateAccessModeSettings finds the port by the listenerKey property of this internal
			// configuration and returns without changes when no stored port matches.
			updateAccessModeSettings(internalPortConfig);
		}
		
		if (portFromService) {
			savePortToStore(internalPortConfig);
		}
	}
	
	public void updateOldPrimaryPortToStore(String newPort) throws Exception
    {
    	// Without a current primary port there is nothing to clear.
    	Configuration primaryPortFromStore = getPrimaryPortFromStore();
		if (primaryPortFromStore == null)
			return;
		Map<String, Object> properties = primaryPortFromStore.getProperties();
		//we will remove the primary property from the old primary port in case the port is different
		if (newPort.equals(properties.get(STR_PORT)))
			return; 
		
		Map<String, Object> updatedProps = new HashMap<String, Object>();
		updatedProps.putAll(properties);
		updatedProps.remove(PRIMARY);
		// Id, user and internal ports stay the same, and only the primary property is taken out
		// before saving.
		Configuration updatedPort = new Configuration(primaryPortFromStore.getConfigId(), primaryPortFromStore.getUserName(), primaryPortFromStore.getInternalPorts(), updatedProps);
		savePortToStore(updatedPort);
    }
	
	private String getPortAlias(String portId) {
		Collection<Configuration> ports = getPortsFromStore();
		if (ports == null || ports.isEmpty()) return null;
		
		for (Configuration portConfig : ports) {
			String configId = portConfig.getConfigId();
			Object portAlias = portConfig.getProperties().get("portAlias");
			if (portAlias != null) {
				if (configId.endsWith("@" + portId)) {
					return portAlias.toString();
				}
			}
		}
	
		return null;
	}
	
	public Configuration getPortFromStore(String configId) {
		
		// Unload and load make the result reflect persistence rather than a cached copy.
		getConfigStore().unload(configId);
		getConfigStore().load(configId);
		
		Configuration config = getConfigStore().getEntity(configId);
		if (config != null) {
			logger.debug("0009.0005", configId, config.getProperties(), config.getInternalPorts());
		} else {
			// Absence is logged as an error even when the caller only checks for existence.
			logger.error("0009.0008", configId);
		}
		return config;
	}

	public void savePortToStore(Configuration config) throws Exception {
		LOG_RES.logger().debugString("Save port to store: " + config.getConfigId());

		// The configuration returned by saveSecrets replaces the argument, and that returned copy
		// is what gets stored and put into the views.
		config = PortPasswords.saveSecrets(config);
		getConfigStore().saveEntity(config.getEntityId(), config);
		
		IConfigurationManager configurationManager = (IConfigurationManager) ConfigProvider.getInstance().
				 									getBeanProvider().getBean("configManager");
		if (configurationManager != null) {
			// The views are updated only when the configManager bean is available.
			configurationManager.putConfiguration(config);
		}

	}
	
	public void deletePortFromStore(String configId, boolean isInternalPort, String internalListenerKey) {
		logger.debug("0009.0007", configId, isInternalPort);
		// Internal ports go first, while the main port is still in the store for
		// deleteInternalPorts to read.
		if (!isInternalPort) {//we don't delete internal ports for internal port!!!
			deleteInternalPorts(configId, internalListenerKey);
		}

		// A fresh copy is loaded for cleanSecrets before the entity is deleted. Because of this
		// order, the secrets are cleaned while the entry can still be read.
		PortPasswords.cleanSecrets(configId, getPortFromStore(configId));

		getConfigStore().deleteEntity(configId);

		IConfigurationManager configurationManager = (IConfigurationManager) ConfigProvider.getInstance().
			 					                     getBeanProvider().getBean("configManager");
		if (configurationManager != null) {
			configurationManager.removeConfiguration(configId);
		}

	}
	/**
	 * Build internal listener key from the port configuration
	 * @param configPort
	 */
	public void deletePortFromStore(Configuration configPort) {
		Map<String, Object> properties = configPort.getProperties();
		// internalSsl defaults to false when the property is missing, and any string other than
		// "true" (ignoring case) also gives false.
		Boolean internalSsl = Boolean.FALSE;
		Object oInternalSsl = properties.get("internalSsl");
		if (oInternalSsl != null) {
			internalSsl = Boolean.valueOf(oInternalSsl.toString());
		}
		
		Object oBindAddress = properties.get("internalBindAddress");
		
		String listenerPrefix = HTTP_LISTENER_PREFIX;
		if (internalSsl) {
			listenerPrefix = HTTPS_LISTENER_PREFIX;
		}
		
		Object oInternalPort = properties.get("internalPort");
		String internalListenerKey = null;
		if (oInternalPort != null) {
			internalListenerKey = listenerPrefix + oInternalPort.toString();
			if (oBindAddress != null && !oBindAddress.toString().isEmpty()) {
				internalListenerKey += "@" + oBindAddress;
			}
		}
		deletePortFromStore(configPort.getConfigId(), false, internalListenerKey);
	}
	
	public void checkAliveClusterSynchronization() {
		// Delegated to the shared sender.
		portNotificationSender.checkAliveClusterSynchronization();
	}

	public ISPortManager getIsPortManager() {
		return isPortManager;
	}

	public void setIsPortManager(ISPortManager isPortManager) {
		this.isPortManager = isPortManager;
	}

	public Configuration getIPAccessModeDetails(String listenerKey, String pkg) throws Exception {
		return isPortManager.getIPAccessModeDetails(listenerKey, pkg);
	}
	
	public Configuration getAccessModeDetails(String listenerKey, String pkg) throws Exception {
		return isPortManager.getAccessModeDetails(listenerKey, pkg);
	}

	public void changeIPAccessMode(String listenerKey, String pkg, String type, boolean clusteringEnabled) throws Exception {
		// The stored port's properties are the base, and the listener key, type, pkg and
		// requestServiceStatus override them.
		Configuration port = getPortByListenerKey(listenerKey);
		Map<String, Object> properties = new HashMap<String, Object>(3);
		if (port != null && port.getProperties() != null) {
			properties.putAll(port.getProperties());
		}
		properties.put(STR_LISTENER_KEY, listenerKey);
		properties.put(STR_IP_ACCESS_TYPE, type);
        properties.put("pkg", pkg);
    	properties.put(STR_REQUEST_SERVICE_STATUS, "true");
    	
    	Configuration newPort = null;
    	// When no stored port matches, a placeholder configuration keyed by the listener key, for
    	// user "Administrator" with no internal ports, is still applied on this node.
    	if (port != null) {
    		newPort = new Configuration(port.getConfigId(), port.getUserName(), port.getInternalPorts(), properties);
    	} else {
    		newPort = new Configuration(listenerKey, "Administrator", Collections.EMPTY_MAP, properties);
    	}
    	
    	isPortManager.changeIPAccessMode(newPort);
	
    	// The change is stored and broadcast only when clustering is on and the port already
    	// exists. Otherwise only this node's ISPortManager is changed.
    	if (clusteringEnabled && port != null) {
    		savePortToStore(newPort);
    		changePortOnCluster(newPort, "changeIPAccessMode");
    	}
	}

	public void changeAccessMode(String listenerKey, String pkg, String accessMode, boolean clusteringEnabled) throws Exception {
		// Same merge, apply, then store-and-broadcast order as changeIPAccessMode, carrying
		// accessMode and the "changeAccessMode" update type.
		Configuration port = getPortByListenerKey(listenerKey);
		Map<String, Object> properties = new HashMap<String, Object>(3);
		if (port != null && port.getProperties() != null) {
			properties.putAll(port.getProperties());
		}
		properties.put(STR_LISTENER_KEY, listenerKey);
		properties.put(STR_ACCESS_MODE, accessMode); 
        properties.put("pkg", pkg);
    	properties.put(STR_REQUEST_SERVICE_STATUS, "true");
    	
    	Configuration newPort = null;
    	if (port != null) {
    		newPort = new Configuration(port.getConfigId(), port.getUserName(), port.getInternalPorts(), properties);
    	} else {
    		newPort = new Configuration(listenerKey, "Administrator", Collections.EMPTY_MAP, properties);
    	}
    	
    	isPortManager.changeAccessMode(newPort);
    	
    	if (clusteringEnabled && port != null) {
    		savePortToStore(newPort);
    		changePortOnCluster(newPort, "changeAccessMode");
    	}
	}

	public void updateHostsList(String listenerKey, String pkg, List<String> hostsList, boolean clusteringEnabled) throws Exception {
		// Same pattern as changeIPAccessMode, and it also makes sure an ipAccessType accompanies
		// the new hosts list.
		Configuration port = getPortByListenerKey(listenerKey);
		Map<String, Object> properties = new HashMap<String, Object>(3);
		if (port != null && port.getProperties() != null) {
			properties.putAll(port.getProperties());
		}
		properties.put(STR_LISTENER_KEY, listenerKey);
        properties.put("pkg", pkg);
        properties.put(STR_HOSTS_LIST, hostsList);
    	properties.put(STR_REQUEST_SERVICE_STATUS, "true");
    	// Called after the stored properties are merged, so a stored ipAccessType is preferred
    	// over asking ISPortManager.
    	properties.put(STR_IP_ACCESS_TYPE, getIPAccessType(listenerKey, pkg, properties));
    	
    	Configuration newPort = null;
    	if (port != null) {
    		newPort = new Configuration(port.getConfigId(), port.getUserName(), port.getInternalPorts(), properties);
    	} else {
    		newPort = new Configuration(listenerKey, "Administrator", Collections.EMPTY_MAP, properties);
    	}
    		
    	isPortManager.updateHostsList(newPort);
    	
    	if (clusteringEnabled && port != null) {
    		savePortToStore(newPort);
    		changePortOnCluster(newPort, "updateHosts");
    	}
	}
	
	private String getIPAccessType(String listenerKey, String pkg, Map<String, Object> properties) throws Exception {
		// A null map is handled here, but callers in this class always pass the merged map.
		String ipAccessType = properties != null ? (String)properties.get(STR_IP_ACCESS_TYPE) : null;
		//fall back to the current setting from IS
		if(ipAccessType == null) {
			Configuration ipAccessModeDetails = isPortManager.getIPAccessModeDetails(listenerKey, pkg);
			Map<String, Object> ipAccessModeDetailsProperties = ipAccessModeDetails.getProperties();
			// When the IS details have no property map, the type falls back to "global".
			ipAccessType = ipAccessModeDetailsProperties != null ? (String)ipAccessModeDetailsProperties.get(STR_IP_ACCESS_TYPE) : STR_GLOBAL;
		}
		
		return ipAccessType;
	}

	/**
	 * Call isPortManger with ReqService for accessModes, hosts and internal ports.
	 */
	public void updateAccessModeSettings(Configuration portConfig) throws Exception {
		LOG_RES.logger().traceString("start updateAccessModeSettings for: " + portConfig.getConfigId());
		Map<String, Object> properties = portConfig.getProperties();
		// pkg decides which package ISPortManager uses for this listener.
		String pkg = (String) properties.get("pkg");
		if (pkg == null) {//it is null for internal port
			pkg = (String) properties.get("internalPkg");
		}
		// Unchecked casts. A value of another type fails only when it is used.
		List<String> hostsList = (List<String>) properties.get(STR_HOSTS_LIST);
		List<String> services = (List<String>) properties.get(STR_SERVICES);
		String listenerKey = (String) properties.get(STR_LISTENER_KEY);
		
		//find current port settings
		Configuration port = getPortByListenerKey(listenerKey);
		// A listener key with no stored port means nothing is applied or saved.
		if (port == null) {
			return;
		}
		
		//merge old properties with new properties in case some properties can be missed (e.g. accessMode isn't transferred when only internalPorts update is called).
		Map<String, Object> newProperties = new HashMap<String, Object>(3);
		if (port.getProperties() != null) {
			newProperties.putAll(port.getProperties());
		}
		
		//put the new properties to the merged property list
		newProperties.put(STR_LISTENER_KEY, listenerKey);
        newProperties.put("pkg", pkg);
    	newProperties.put(STR_REQUEST_SERVICE_STATUS, "true");
    	
    	// Values from the caller win. When one is absent, the stored value is used, so the calls
    	// below also run for settings that were already stored.
    	String accessMode = (String) properties.get(STR_ACCESS_MODE);        
    	String ipAccessMode = (String) properties.get(STR_IP_ACCESS_TYPE);
        if(accessMode != null) {
        	newProperties.put(STR_ACCESS_MODE, accessMode);
        } else {
        	accessMode = (String) newProperties.get(STR_ACCESS_MODE);
        }
        if(hostsList != null) {
        	newProperties.put(STR_HOSTS_LIST, hostsList);
        }
        if(ipAccessMode != null) {
        	newProperties.put(STR_IP_ACCESS_TYPE, ipAccessMode);
        } else {
        	ipAccessMode = (String) newProperties.get(STR_IP_ACCESS_TYPE);
        }
        if(services != null) {
        	newProperties.put(STR_SERVICES, services);
        }
        
        //update port access settings if needed.
        boolean isPortConfigurationChanged = false;
        
    	Configuration newPort = new Configuration(port.getConfigId(), port.getUserName(), port.getInternalPorts(), newProperties);

        if (accessMode != null) {//update accessMode if new value is given
        	isPortConfigurationChanged = true;
        	getIsPortManager().changeAccessMode(newPort);
        }
        if (ipAccessMode != null) {//check if ipAccessMode is init or changed global or changed on/off 
        	isPortConfigurationChanged = true;
        	// The global listener is compared with the current type under WmRoot, and
        	// ISPortManager is called only when the type differs. For example, stored "global"
        	// with current "global" makes no call.
        	if (STR_GLOBAL.equals(listenerKey)) {
        		Configuration ipAccessModeDetails = getIsPortManager().getIPAccessModeDetails(STR_GLOBAL, STR_WMROOT);
        		Map<String, Object> isProperties = ipAccessModeDetails.getProperties();
        		String existingIpAccessType = (String) isProperties.get(STR_IP_ACCESS_TYPE);
        		if (!ipAccessMode.equals(existingIpAccessType)) {
        			getIsPortManager().changeIPAccessMode(newPort);
        		}
        	} else {
        		getIsPortManager().changeIPAccessMode(newPort);
        	}
        	// The hosts list is sent only inside the ipAccessMode branch, and never when that mode
        	// is "global" in any case.
        	if (hostsList != null) {//update hosts list if new host list value is given
        		isPortConfigurationChanged = true;
                if (!STR_GLOBAL.equalsIgnoreCase(ipAccessMode)) {
                	getIsPortManager().updateHostsList(newPort);
                }
        	}
        }
        if(services != null) {//update services if new services is given
        	isPortConfigurationChanged = true;
        	getIsPortManager().updateAPIs(newPort);
        }
        // The store is written only when at least one ISPortManager call was made above.
        if (isPortConfigurationChanged) {
        	savePortToStore(newPort);
        }
        LOG_RES.logger().traceString("updateAccessModeSettings finished: " + portConfig.getConfigId());
	}

	public void updateAPIs(String listenerKey, String pkg, List<String> services, List<String> apiIDs,
			boolean clusteringEnabled) throws Exception {
		// Same merge, apply, then store-and-broadcast pattern as changeIPAccessMode, carrying
		// services and the "updateAPIs" update type.
		Configuration port = getPortByListenerKey(listenerKey);
		Map<String, Object> properties = new HashMap<String, Object>(3);
		if (port != null && port.getProperties() != null) {
			properties.putAll(port.getProperties());
		}
		properties.put(STR_LISTENER_KEY, listenerKey);
        properties.put("pkg", pkg);
        properties.put(STR_SERVICES, services);
    	properties.put(STR_REQUEST_SERVICE_STATUS, "true");
    	
    	Configuration newPort = null;
    	if (port != null) {
    		newPort = new Configuration(port.getConfigId(), port.getUserName(), port.getInternalPorts(), properties);
    	} else {
    		newPort = new Configuration(listenerKey, "Administrator", Collections.emptyMap(), properties);
    	}
    	
    	isPortManager.updateAPIs(newPort);
    	
    	if (clusteringEnabled && port != null) {
    		savePortToStore(newPort);
    		changePortOnCluster(newPort, "updateAPIs");
    	}
	}


	public static final String PORT_CLUSTERING_ENABLED = "portClusteringEnabled";

	/**
	 * checks property portClusteringEnabled
	 * @return the value of portClusteringEnabled, false if doesn't exists
	 */
	public static boolean isPortClusteringEnabled() {

		// The bean is taken from BeanConfigUtil rather than ConfigProvider, unlike the instance
		// methods.
		IConfigurationManager configuration = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		Configuration extendedConfigurations = configuration.getConfiguration("extended");
		if (extendedConfigurations != null) {
			Map<String, Object> properties = extendedConfigurations.getProperties();
			// The flag is read as a String and parsed with parseBoolean, so anything other than
			// "true" (ignoring case) gives false.
			String property = (String) properties.get(PORT_CLUSTERING_ENABLED);
			if (property != null) {
				return Boolean.parseBoolean(property);
			}
		}

		return false;
	}
}
