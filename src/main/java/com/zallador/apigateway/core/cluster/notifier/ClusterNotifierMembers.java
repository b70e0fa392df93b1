/*
 * Collects the cluster listeners of the gateway by looking up a fixed series of named beans
 * through BeanConfigUtil and adding each bean that is a listener, or the listeners a provider bean
 * exposes. The order of the returned list follows the order of the lookups. ClusterCacheNotifier
 * subscribes every returned listener under its type, so a later listener with the same type
 * replaces an earlier one. The application manager entry adds three listeners: the application
 * manager, its registered application manager and the subscription manager bean.
 */
package com.zallador.apigateway.core.cluster.notifier;

import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterListenerProvider;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.ArrayList;
import java.util.Collection;

/**
 * provider class of the list of cluster members (listeners) in the API Gateway
 * following the design of {@link ClusterNotifier}
 */
public final class ClusterNotifierMembers {
	/**
	 * Only static methods are offered, so no instance can be created.
	 */
	private ClusterNotifierMembers() {
	}

	/**
	 * returns the resource related listeners for given list of resource types as
	 * returned by {@link NotifierType}.toString()
	 *
	 * @return the collected listeners
	 */
	public static Collection<IClusterListener> getMembers() {
		// A fresh list is built on each call, so every call repeats all the bean lookups.
		Collection<IClusterListener> members = new ArrayList<>();
		// Names handled by addClusterInstanceViaBean are skipped silently when the bean is neither
		// a listener nor a listener provider.
		addClusterInstanceViaBean("apiNotificationManager", members);
		addClusterInstanceViaBean("policyManager", members);

		/**
		 * We need to provide the ApplicationManager bean
		 * as well as fetch and register the RegisteredApplicationManager
		 * bean with the ClusterNotifier.
		 */
		addApplicationManagerBean(members);
		addClusterInstanceViaBean("aliasManager", members);
		addClusterInstanceViaBean("configManager", members);
		addClusterInstanceViaBean("portManager", members);
		addClusterInstanceViaBean("credentialManager", members);
		// Here the bean name is the enum's string form, so the bean must be registered under
		// exactly that name.
		addClusterInstanceViaBean(NotifierType.PORTALGATEWAY.toString(), members);
		addClusterInstanceViaBean("userManager", members);
		addClusterInstanceViaBean("groupManager", members);
		addClusterInstanceViaBean("accessProfileManager", members);
		addClusterInstanceViaBean("packageManager", members);
		addClusterInstanceViaBean("planManager", members);
		addClusterInstanceViaBean("assertionManager", members);
		addClusterInstanceViaBean("kerberossettingsmanager", members);
		addClusterInstanceViaBean("urlAliasesManager", members);
		addClusterInstanceViaBean("keyStoreManager", members);
		addClusterInstanceViaBean("trustStoreManager", members);
		addClusterInstanceViaBean("passmanManager", members);
		addClusterInstanceViaBean("outboundProxySettingsManager", members);
		addClusterInstanceViaBean("isPackagesManager", members);
		addClusterInstanceViaBean("stageManager", members);
		addClusterInstanceViaBean("promotionManager", members);
		addClusterInstanceViaBean("promotionSetManager", members);
		addClusterInstanceViaBean("jndiSettingsManager", members);
		addClusterInstanceViaBean("jmsSettingsManager", members);
		addClusterInstanceViaBean("jmsTriggerManager", members);
		addClusterInstanceViaBean("jmsWebserviceEndpointManager", members);
		addClusterInstanceViaBean("scopeManager", members);
		addClusterInstanceViaBean("strategyManager", members);
		addClusterInstanceViaBean("accessControlListManager", members);
		addClusterInstanceViaBean("ruleManager", members);
		addClusterInstanceViaBean("publishInfoManager", members);
		addClusterInstanceViaBean("proxyBypassManager", members);
		addClusterInstanceViaBean("webhookManager", members);

		addClusterInstanceViaBean(NotifierType.MIGRATION_MANAGER.toString(), members);
		addClusterInstanceViaBean(NotifierType.ES_DATASTORE_HANDLER.toString(), members);
		addClusterInstanceViaBean("apiDocumentManager", members);
		
		addClusterInstanceViaBean(NotifierType.DATASPACE_MANAGER.toString(), members);

		// Task entries are looked up the same way as the manager beans above.
		addClusterInstanceViaBean(NotifierType.RUN_INITIALIZER_TASK.toString(), members);
		addClusterInstanceViaBean(NotifierType.SET_QUIESCE_MODE_TASK.toString(), members);
		addClusterInstanceViaBean(NotifierType.QUOTA_ACC_PREPROCESSOR_TASK.toString(), members);
		addClusterInstanceViaBean(NotifierType.QUOTA_ACC_POSTPROCESSOR_TASK.toString(), members);


		// The list may hold several listeners from one provider bean, and the same listener twice
		// if two beans expose it.
		return members;
	}

	/**
	 * Add ApplicationManager and RegisteredApplicationManager to
	 * Provide Subscriptions and register them with ClusterNotifier
	 * 
	 * @param members
	 */
	private static void addApplicationManagerBean(Collection<IClusterListener> members) {
		// This lookup casts without an instanceof check, so a bean of another type throws
		// ClassCastException instead of being skipped.
		Object listener = BeanConfigUtil.getInstance().getBean("applicationManager");
		members.add((IClusterListener) listener);
		ApplicationManager appManager = (ApplicationManager) listener;
		// The registered application manager comes from the application manager itself, not from a
		// bean lookup.
		Object registeredApplicatioNanager = appManager.getRegisteredApplicationManager();
		members.add((IClusterListener) registeredApplicatioNanager);
		// Called last, so the subscription manager follows the two application managers in the
		// list.
		addSubscriptionManagerBean(members);
	}

	/**
	 * Add SubscriptionManager to
	 * Provide Subscriptions and register them with ClusterNotifier
	 * 
	 * @param members
	 */
	private static void addSubscriptionManagerBean(Collection<IClusterListener> members) {
		// Cast unchecked as in addApplicationManagerBean.
		Object listener = BeanConfigUtil.getInstance().getBean("subscriptionManager");
		members.add((IClusterListener) listener);
	}

	/**
	 * A direct listener is added once. A provider adds each non-null listener from its collection
	 * in iteration order, so a provider returning [a, null, b] adds a and b. Any other bean adds
	 * nothing.
	 */
	private static void addClusterInstanceViaBean(String beanName, Collection<IClusterListener> members) {
		Object listener = BeanConfigUtil.getInstance().getBean(beanName);
		if(listener instanceof IClusterListener) {
			members.add((IClusterListener)listener);
		} else if(listener instanceof IClusterListenerProvider) {
			IClusterListenerProvider listenerProvider = (IClusterListenerProvider)listener;
			Collection<IClusterListener> clusterListeners = listenerProvider.getNotificationListeners();
			for(IClusterListener clusterListener : clusterListeners) {
				if(clusterListener!=null) {
					members.add(clusterListener);
				}
			}
		}
	}

}
