/*
 * Keeps the dataspace section of the gateway configuration and applies it to the running
 * dataspace. Staged listener, ring and mode values are read from and saved under the "dataspace"
 * configuration of the "configManager" bean. activate() builds a SimpleDataSpaceConfig from the
 * staged keys and applies it to a SimpleDataSpace. It then sends the old and new configs to the
 * cluster and copies the staged settings to the ".active" keys, which readActiveSDSConfig later
 * reads back. The inner notification sender both sends those updates and receives them, passing
 * received configs to every registered GatewayEventListener.
 */
package com.zallador.apigateway.core.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterListenerProvider;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.handlers.DataspaceConfigListener;
import com.zallador.apigateway.core.persistence.handlers.cluster.ClusterPersistenceHandlerFactory;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.dataspace.IDataspaceManager;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.datawarp.DataSpaceConfig;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.spaces.ListenerConfig;
import com.zallador.pg.spaces.SimpleDataSpace;
import com.zallador.pg.spaces.SimpleDataSpaceConfig;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.warps.grpc.tls.RemotePortTLSConfig;
import com.webmethods.sc.StringUtils;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.ServerException;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DataspaceManager implements IDataspaceManager, IClusterListenerProvider {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(DataspaceManager.class, ILoggerProvider.LoggingFacility.DATASPACE);

	/**
	 * Property keys under which the old and new configs travel inside NotifyData;
	 * sendUpdateNotification writes and notifyUpdate reads them, so both must use the same
	 * strings.
	 */
	private static final String STR_OLDCONFIG = "SimpleDataSpaceConfig.oldConfig";
	private static final String STR_NEWCONFIG = "SimpleDataSpaceConfig.newConfig";

	private static DataspaceManager instance = new DataspaceManager();

	private DataspaceNotificationSender dataspaceNotificationSender = new DataspaceNotificationSender();

	/**
	 * Listeners told about received update notifications; the constructor seeds it with the
	 * DataspaceConfigListener singleton.
	 */
	private List<GatewayEventListener> listeners = new ArrayList<>();

	public DataspaceManager() {
		listeners.add(DataspaceConfigListener.getInstance());
	}

	public static DataspaceManager getInstance() {
		return instance;
	}

	public void updateListenerConfig(final ListenerConfig listenerConfig) throws Exception {
		updateListenerConfig(listenerConfig, "listener");
	}

	private void updateListenerConfig(final ListenerConfig listenerConfig, final String key) throws Exception {
		updateListenerConfig(listenerConfig, key, true);
	}

	/**
	 * With keepActiveNodeName true, a node name already stored under "listener.active" is copied
	 * onto the caller's object, which is changed in place; a RemotePortConfig is created when it
	 * has no listener. The save does nothing when the configManager bean is absent, and a missing
	 * "dataspace" configuration is created under that id.
	 */
	private void updateListenerConfig(final ListenerConfig listenerConfig, final String key, final boolean keepActiveNodeName) throws Exception {
		IConfigurationManager configurationManager = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		if (configurationManager == null) {
			return;
		}
		Configuration configuration = configurationManager.getConfiguration("dataspace");
		if (configuration == null) {
			configuration = new Configuration.Builder().withConfigId("dataspace").build();
		}
		// The active entry is read whatever key is being written, so saving the staged "listener"
		// also inherits the active node name.
		ListenerConfig old = getListenerConfig("listener.active");
		if (keepActiveNodeName && listenerConfig != null && old != null && old.getListener() != null && old.getListener().getNodeName() != null) {
			if (listenerConfig.getListener() == null) {
				listenerConfig.setListener(new RemotePortConfig());
			}
			listenerConfig.getListener().setNodeName(old.getListener().getNodeName());
		}
		// The properties map handed to the builder holds only the one key being updated.
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put(key, listenerConfig);

		configuration = new Configuration.Builder(configuration).withProperties(properties).build();

		configurationManager.save(configuration);
	}

	public ListenerConfig getListenerConfig() {

		return getListenerConfig("listener");
	}

	/**
	 * Returns null when the bean or the configuration is absent. A stored value may already be a
	 * ListenerConfig or a generic form such as a map, which Jackson's convertValue turns into one;
	 * a missing key yields null, because convertValue returns null for null input.
	 */
	public ListenerConfig getListenerConfig(final String key) {

		IConfigurationManager configurationManager = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		if (configurationManager == null) {
			return null;
		}
		Configuration configuration = configurationManager.getConfiguration("dataspace");
		if (configuration == null) {
			return null;
		}
		Object listenerConfig = configuration.getProperties().get(key);
		if (listenerConfig instanceof ListenerConfig) {
			return (ListenerConfig) listenerConfig;
		} else {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.convertValue(listenerConfig, ListenerConfig.class);
		}
	}

	public void updateRingConfig(final Collection<RemotePortConfig> remotes) throws Exception {
		updateRingConfig(remotes, "ring");

	}

	/**
	 * Unlike the listener variant, this expects the configManager bean to be present and does not
	 * check it for null.
	 */
	private void updateRingConfig(final Collection<RemotePortConfig> remotes, final String key) throws Exception {
		IConfigurationManager configurationManager = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		Configuration configuration = configurationManager.getConfiguration("dataspace");
		if (configuration == null) {
			configuration = new Configuration.Builder().withConfigId("dataspace").build();
		}

		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put(key, remotes);

		configuration = new Configuration.Builder(configuration).withProperties(properties).build();

		configurationManager.save(configuration);

	}

	public Collection<RemotePortConfig> getRingConfig() {
		return getRingConfig("ring");
	}

	/**
	 * Gets the ring config.
	 * 
	 * @param key
	 *            the key
	 * @return the ring config
	 */
	@SuppressWarnings("unchecked")
	public Collection<RemotePortConfig> getRingConfig(final String key) {
		IConfigurationManager configurationManager = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		if (configurationManager == null) {
			return Collections.emptyList();
		}
		Configuration configuration = configurationManager.getConfiguration("dataspace");
		if (configuration == null) {
			return Collections.emptyList();
		}
		// An empty list, never null, is returned for a missing bean, configuration or key, or for
		// a stored value that is not a Collection.
		Object remotes = configuration.getProperties().get(key);
		if (remotes == null) {
			return Collections.emptyList();
		}
		ObjectMapper mapper = new ObjectMapper();
		if (remotes instanceof Collection) {
			List<RemotePortConfig> remotePortConfigs = new ArrayList<RemotePortConfig>();
			// Each element is converted on its own, so a stored list of maps becomes
			// RemotePortConfig objects; the result is always a new ArrayList.
			for (Object o : (Collection<Object>) remotes) {
				remotePortConfigs.add(mapper.convertValue(o, RemotePortConfig.class));
			}
			return remotePortConfigs;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns null when no bean, configuration or "mode" entry exists; a non-enum stored value,
	 * such as the enum's name as text, is converted by Jackson.
	 */
	public SimpleDataSpaceConfig.Mode getMode() {
		IConfigurationManager configurationManager = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		if (configurationManager == null) {
			return null;
		}
		Configuration configuration = configurationManager.getConfiguration("dataspace");
		if (configuration == null) {
			return null;
		}
		Object mode = configuration.getProperties().get("mode");
		if (mode instanceof SimpleDataSpaceConfig.Mode) {
			return (SimpleDataSpaceConfig.Mode) mode;
		} else {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.convertValue(mode, SimpleDataSpaceConfig.Mode.class);
		}
	}

	/**
	 * Save.
	 * 
	 * @param mode
	 *            the mode
	 * @throws Exception
	 */
	private void updateMode(final SimpleDataSpaceConfig.Mode mode) throws Exception {
		IConfigurationManager configurationManager = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
		Configuration configuration = configurationManager.getConfiguration("dataspace");
		if (configuration == null) {
			configuration = new Configuration.Builder().withConfigId("dataspace").build();
		}

		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("mode", mode);

		configuration = new Configuration.Builder(configuration).withProperties(properties).build();

		configurationManager.save(configuration);
	}

	/**
	 * Only a SimpleDataSpace is activated; for any other dataspace the method logs and checks
	 * cluster synchronization, but saves and notifies nothing.
	 */
	public void activate(final SimpleDataSpaceConfig.Mode mode) throws Exception {
		LOG_RES.logger().infoString((ILogger.LazyDebugString) () -> "Activating dataspace with mode " + mode);
		this.dataspaceNotificationSender.checkAliveClusterSynchronization();

		DataSpace dataspace = ClusterPersistenceHandlerFactory.getInstance().getDataSpace();
		if (dataspace instanceof SimpleDataSpace) {
			SimpleDataSpace sds = (SimpleDataSpace) dataspace;
			// The current config is taken before sds.activate so that the notification can carry
			// both the previous and the new settings.
			DataSpaceConfig oldConfig = sds.getConfig();
			// The new config comes from the staged "listener" and "ring" keys plus the given mode,
			// not from the ".active" keys.
			SimpleDataSpaceConfig newConfig = readSDSConfig(mode);
			sds.activate(newConfig);
			this.dataspaceNotificationSender.sendUpdateNotification(oldConfig, newConfig);
			ClusterPersistenceHandlerFactory.getInstance().updateLease();
			// The mode is saved only after activation, the notification and the lease update, so
			// getMode keeps its previous value if an earlier step throws.
			updateMode(mode);
			// Promotes the staged listener and ring settings to the ".active" keys. The listener
			// update carries the existing active node name over onto the staged object (a new one
			// when none is staged).
			ListenerConfig listenerConfig = getListenerConfig();
			updateListenerConfig(listenerConfig != null ? listenerConfig : new ListenerConfig(), "listener.active");

			// The staged ring entries are converted and stored again under "ring.active".
			updateRingConfig(getRingConfig(), "ring.active");
		}

	}

	@Override
	public SimpleDataSpaceConfig readActiveSDSConfig() {
		// Fields may be null: local when no active listener exists, mode when none is stored, and
		// TLS whenever local is null or lacks aliases.
		SimpleDataSpaceConfig sdsConfig = new SimpleDataSpaceConfig();
		sdsConfig.setLocal(getListenerConfig("listener.active"));
		sdsConfig.setRemotes(getRingConfig("ring.active"));
		sdsConfig.setMode(getMode());
		sdsConfig.setTlsConfig(getTLSConfig(sdsConfig.getLocal()));
		return sdsConfig;
	}

	@Override
	public SimpleDataSpaceConfig generateNodeName() {
		LOG_RES.logger().traceString(() -> "Generating new node name...");
		SimpleDataSpaceConfig config = readActiveSDSConfig();
		if (config.getLocal() == null) {
			config.setLocal(new ListenerConfig());
		}
		if (config.getLocal().getListener() == null) {
			config.getLocal().setListener(new RemotePortConfig());
		}
		config.getLocal().getListener().setNodeName(PGUuidStringGenerator.generate());
		LOG_RES.logger().traceString(() -> "Generating new node name as " + config.getLocal().getListener().getNodeName());
		try {
			// false is required here, since with true the update would overwrite the new name with
			// the previously active one.
			updateListenerConfig(config.getLocal(), "listener.active", false);
		} catch (Exception e) {
			LOG_RES.logger().debugStackTrace("Exception while updating listener config", e);
		}

		return config;
	}

	/**
	 * 
	 * @param mode
	 * @return SimpleDataSpaceConfig
	 */
	private SimpleDataSpaceConfig readSDSConfig(final SimpleDataSpaceConfig.Mode mode) {

		SimpleDataSpaceConfig sdsConfig = new SimpleDataSpaceConfig();
		sdsConfig.setLocal(getListenerConfig("listener"));
		sdsConfig.setRemotes(getRingConfig("ring"));
		sdsConfig.setMode(mode);
		sdsConfig.setTlsConfig(getTLSConfig(sdsConfig.getLocal()));

		return sdsConfig;
	}

	/**
	 * 
	 * @param local
	 * @return RemotePortTLSConfig
	 */
	private RemotePortTLSConfig getTLSConfig(final ListenerConfig local) {

		// TLS needs both a keystore alias and a key alias; if either is blank, or no private key
		// entry is found, the result is null, meaning no TLS config.
		if (local == null) {
			return null;
		}
		if (StringUtils.isBlank(local.getKeyStoreAlias()) || StringUtils.isBlank(local.getKeyAlias())) {
			// Local optional keystore parameter is missing
			return null;
		}
		try {
			final KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(local.getKeyStoreAlias(), local.getKeyAlias());
			if (keyEntry == null) {
				// bad keystore or missing key entry
				return null;
			}

			// The truststore is optional, so a blank truststore alias passes null trusted
			// certificates on to RemotePortTLSConfig along with the insecure-trust-manager flag.
			X509Certificate[] trustedCertificates = null;
			if (!StringUtils.isBlank(local.getTrustStoreAlias())) {
				trustedCertificates = ISKeyStoreAccessorUtil.getTrustedCertificates(local.getTrustStoreAlias());
			}
			return new RemotePortTLSConfig(keyEntry.getPrivateKey(), keyEntry.getCertificateChain(), trustedCertificates,
					local.isInsecureTrustManager());
		} catch (ServerException e) {
			LOG_RES.logger().errorString((ILogger.LazyDebugString) () -> "Error occurred while reading the TLS configuration. Error Message: " + e.getMessage());
			LOG_RES.logger().debugStackTrace("Exception while reading keystore", e);
			return null;
		}

	}

	/**
	 * A new list holding the single sender is built on each call; the cluster layer registers it
	 * to receive dataspace notifications.
	 */
	@Override
	public Collection<IClusterListener> getNotificationListeners() {
		Collection<IClusterListener> listeners = new ArrayList<IClusterListener>();
		listeners.add(dataspaceNotificationSender);
		return listeners;
	}

	/**
	 * The inner class is non-static so that notifyUpdate can reach the outer instance's listeners
	 * list; only update notifications are handled, and create and delete throw.
	 */
	private class DataspaceNotificationSender extends AbstractNotificationSender {
		public DataspaceNotificationSender() {
			super(NotifierType.DATASPACE_MANAGER);
		}

		@Override
		public void notifyCreate(final NotifyData notifyData) {
			throw new UnsupportedOperationException();

		}

		@Override
		public void notifyUpdate(final NotifyData notifyData) {
			LOG_RES.logger().traceString(() -> "DataspaceManager.DataspaceNotificationSender.notifyUpdate() called");

			// The payload is cast to SimpleDataSpaceConfig, although sendUpdateNotification
			// accepts any DataSpaceConfig.
			SimpleDataSpaceConfig oldConfig = (SimpleDataSpaceConfig) notifyData.getProperty(STR_OLDCONFIG);
			SimpleDataSpaceConfig newConfig = (SimpleDataSpaceConfig) notifyData.getProperty(STR_NEWCONFIG);
			for (GatewayEventListener listener : DataspaceManager.this.listeners) {
				// Listeners get the new config first and the old one second.
				listener.onUpdate(newConfig, oldConfig);
			}
		}

		@Override
		public void notifyDelete(final NotifyData notifyData) {
			throw new UnsupportedOperationException();

		}

		public void sendUpdateNotification(final DataSpaceConfig oldConfig, final DataSpaceConfig newConfig) {
			LOG_RES.logger().traceString("DataspaceManager.DataspaceNotificationSender.SendUpdateNotification() called");
			// The notification is tagged with this sender's type, DATASPACE_MANAGER, and an
			// "DataspaceManager.Activate" label before both configs are attached.
			NotifyData notifyData = new NotifyData(getType(), "DataspaceManager.Activate");
			notifyData.setProperty(STR_OLDCONFIG, oldConfig);
			notifyData.setProperty(STR_NEWCONFIG, newConfig);
			sendUpdateNotification(notifyData);
		}

	}

}
