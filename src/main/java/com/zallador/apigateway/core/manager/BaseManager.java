/*
 * Base for gateway entity managers: each instance binds one entity type to a persistence handler
 * taken from a lazily fetched factory bean, and reacts to cluster notifications by loading or
 * unloading that entity in the handler. A shared static table maps search types to manager bean
 * names, so a subclass can reach the manager of another entity type by looking it up in the bean
 * registry.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.api.IBaseManager;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public abstract class BaseManager<V extends GatewayEntity> extends AbstractNotificationSender implements IBaseManager {
	/**
	 * Values are passed to the bean registry as bean names, so an entry built from a NotifierType
	 * must have a toString equal to a registered bean name; for example POLICY resolves to the
	 * bean "policyManager".
	 */
	protected static final Map<SearchFactory.TYPES, String> gatewayManagerMap = new EnumMap<>(SearchFactory.TYPES.class);
	/**
	 * Null until the first call to getPersistenceHandlerFactory.
	 */
	IPersistenceHandlerFactory persistenceHandlerFactory = null;
	GatewayEntityType entityType;
	static {
		gatewayManagerMap.put(SearchFactory.TYPES.API, NotifierType.API_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.ALIAS, NotifierType.ALIAS_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.GROUPS, NotifierType.GROUP_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.USERS, NotifierType.USER_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.POLICY, "policyManager");
		gatewayManagerMap.put(SearchFactory.TYPES.ASSERTION, NotifierType.ASSERTION_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.APPLICATION, NotifierType.APPLICATION_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.POLICY_ACTION, "policyActionManager");
		gatewayManagerMap.put(SearchFactory.TYPES.PACKAGE, "packageManager");
		gatewayManagerMap.put(SearchFactory.TYPES.PLAN, "planManager");
		gatewayManagerMap.put(SearchFactory.TYPES.ADMINISTRATOR_SETTING, "configManager");
		gatewayManagerMap.put(SearchFactory.TYPES.PORTAL_GATEWAY, "portalGatewayManager");
		gatewayManagerMap.put(SearchFactory.TYPES.OAUTH2_SCOPE_DATA, "coreOAuth2Manager");
		gatewayManagerMap.put(SearchFactory.TYPES.ACCESSPROFILES, NotifierType.ACCESSPROFILE_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.SUBSCRIPTION, "subscriptionManager");
		gatewayManagerMap.put(SearchFactory.TYPES.OUTBOUND_PROXY, NotifierType.OUTBOUNDPROXYSETTINGS_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.URL_ALIAS, NotifierType.URL_ALIASES_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.KEYSTORE, NotifierType.KEY_STORE_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.TRUSTSTORE, NotifierType.TRUSTSTORE_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.KERBEROS_SETTING, NotifierType.KERBEROSSETTINGS_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.JNDI_PROVIDER_ALIAS, NotifierType.JNDI_SETTINGS_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.JMS_CONNECTION_ALIAS, NotifierType.JMS_SETTINGS_MANAGER.toString());
		gatewayManagerMap.put(SearchFactory.TYPES.WEB_SERVICE_ENDPOINT_ALIAS, NotifierType.JMS_WEBSERVICE_ENDPOINT.toString());

	}

	public BaseManager(NotifierType notifierType, GatewayEntityType entityType) {
		super(notifierType);
		this.entityType = entityType;
	}

	/**
	 * The result is cached after the first lookup; if the registry returns null, the lookup
	 * repeats on the next call.
	 */
	private IPersistenceHandlerFactory getPersistenceHandlerFactory() {
		if (persistenceHandlerFactory == null) {
			persistenceHandlerFactory = (IPersistenceHandlerFactory) BeanConfigUtil.getInstance()
					.getBean("persistenceHandlerFactory");
		}
		return persistenceHandlerFactory;
	}

	public PersistenceHandler.GatewayPersistenceHandler<String, V> getPersistenceHandler() {
		return getPersistenceHandlerFactory().getPersistenceHandler(this.entityType);
	}

	/**
	 * Uses the factory directly rather than getPersistenceHandler, so subclasses that override
	 * getPersistenceHandler do not change the handler used here.
	 */
	public List<V> getAllByQuery(GatewayQuery.RootQuery rootQuery) {
		return getPersistenceHandlerFactory().getPersistenceHandler(this.entityType).getAllByQuery(rootQuery);

	}

	/**
	 * Managers that do not override this ignore delete requests without any error.
	 */
	@Override
	public void deleteEntities(List<String> ids) throws Exception {
		// no-op by default; managers that support deletion override this
	}

	@Override
	public void notifyCreate(NotifyData notifyData) {
		// A create on another node is picked up by loading the entity by its id.
		getPersistenceHandler().load(notifyData.getId());

	}

	@Override
	public void notifyUpdate(NotifyData notifyData) {

		// Unloading before loading makes the handler drop its old copy and read the stored one
		// again.
		getPersistenceHandler().unload(notifyData.getId());
		getPersistenceHandler().load(notifyData.getId());

	}

	@Override
	public void notifyDelete(NotifyData notifyData) {

		// Only unloads; the stored entity is left as it is.
		getPersistenceHandler().unload(notifyData.getId());

	}

	protected IBaseManager getManagerBasedOnType(SearchFactory.TYPES type) {
		// Returns null for a null type or one missing from the table, so callers must check the
		// result before using it.
		if (type != null && gatewayManagerMap.containsKey(type)) {
			return (IBaseManager) BeanConfigUtil.getInstance().getBean(gatewayManagerMap.get(type));
		}
		return null;
	}
}
