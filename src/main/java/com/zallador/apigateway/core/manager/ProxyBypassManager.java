/*
 * Applies proxy bypass settings on the local server through the ISProxyBypassManager, stores them
 * through the inherited persistence handler and replicates them across the cluster. A save applies
 * the settings locally, persists them, then sends an update notification that carries the caller.
 * On other nodes, notifyUpdate reloads the stored entity and applies it there.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.administration.ProxyBypass;
import com.zallador.apigateway.core.administration.ISProxyBypassManager;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

/**
 *  Extends the base manager and provides the save and update features for the proxy bypass
 */
public class ProxyBypassManager extends BaseManager<ProxyBypass> {

	public static final String BEAN_NAME = "proxyBypassManager";

	/**
	 * Injected through the setter; it must be set before saveProxyBypass or notifyUpdate runs.
	 */
	ISProxyBypassManager isProxyBypassManager;
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ProxyBypassManager.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);

	private static final PGLogger logger = LOG_RES.logger();

	public ProxyBypassManager() {
		super(NotifierType.PROXY_BYPASS_MANAGER, GatewayEntityType.PROXY_BYPASS);
	}

    public ISProxyBypassManager getIsProxyBypassManager() {
        return isProxyBypassManager;
    }

    public void setIsProxyBypassManager(ISProxyBypassManager isProxyBypassManager) {
        this.isProxyBypassManager = isProxyBypassManager;
    }

    /**
	 * Saves the proxy bypass addresses on the local server, persists them and notifies the cluster
	 * 
	 * @throws Exception
	 */
	public void saveProxyBypass(ProxyBypass proxyBypass) throws Exception {
		// The local apply comes first, so if it throws, nothing is persisted and no notification
		// is sent.
		getIsProxyBypassManager().saveProxyBypassAddresses(proxyBypass);
		getPersistenceHandler().saveEntity(proxyBypass.getEntityId(), proxyBypass);
		NotifyData notifyData = new NotifyData(NotifierType.PROXY_BYPASS_MANAGER, proxyBypass.getEntityId());
		// The caller goes out as a notification property so that receiving nodes can set it on the
		// reloaded entity, as notifyUpdate does.
		notifyData.setProperty("caller", proxyBypass.getCaller());
		sendUpdateNotification(notifyData);
	}

	/**
	 * 
	 * @return null or the proxy bypass
	 * @throws Exception
	 */
	public ProxyBypass getProxyBypass() throws Exception {
		// Looks up the entity under the fixed id proxyBypass; returns null if nothing has been
		// saved under that id.
		return getPersistenceHandler().getEntity("proxyBypass");
	}
	
	public ProxyBypass getProxyBypass(String id) throws Exception {
		return getPersistenceHandler().getEntity(id);
	}

	/**
	 * process the cache notify changes
	 */
	@Override
	public void notifyUpdate(NotifyData notifyData) {
		super.notifyUpdate(notifyData);
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.debug("ProxyBypassManager notifyUpdate: cache for id: " + id);
		}
		try {
			// Reads the entity from persistence, since the notification carries only the id and
			// the caller property; a missing entity is only traced and nothing is applied.
			ProxyBypass proxyBypass = getPersistenceHandler().getEntity(id);
			if (proxyBypass == null) {
				if (logger.isTraceEnabled()) {
					logger.traceString("could not able to locate the ProxyBypass - " + id);
				}
			}
			if (proxyBypass != null) {
				String caller = (String) notifyData.getProperty("caller");
				proxyBypass.setCaller(caller);
				isProxyBypassManager.saveProxyBypassAddresses(proxyBypass);
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown, so a failed apply on this node does not
			// propagate out of the notification handler.
			logger.errorStackTrace("Error while cluster replication the update of outboundproxy", e);
		}
	}

}
