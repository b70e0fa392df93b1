/*
 * Keeps outbound proxy settings in step across two stores: the ISOutboundProxySettingsManager
 * collaborator and the local entity store reached through getPersistenceHandler(). Each change
 * also sends a cluster notification. Saves keep the real proxy password out of the local entity:
 * it goes to the password store under a handle built from the entity id, and the entity keeps only
 * that handle and a masked form. A node that receives a notification reloads the entity, gets the
 * real password back from passman by its handle, and replays the save and the enable or disable
 * state into its own ISOutboundProxySettingsManager.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.administration.OutboundProxySettings;
import com.zallador.apigateway.core.administration.ISOutboundProxySettingsManager;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.pg.administration.outboundproxy.IOutboundProxySettingsManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.BaseUtils;

import java.util.Collection;
import java.util.List;

import org.springframework.util.StringUtils;

public class OutboundProxySettingsManager extends BaseManager<OutboundProxySettings> implements IOutboundProxySettingsManager{

	public static final String BEAN_NAME="outboundProxySettingsManager";

	/**
	 * Injected through the setter and used without a null check by save, delete, enable, disable
	 * and both notify handlers, so it must be set before any of them runs.
	 */
	ISOutboundProxySettingsManager isOutboundProxySettingsManager;
	
	/**
	 * Prefix of every password handle; the handle is this prefix followed directly by the entity
	 * id, so id "p1" gives "OutboundProxyPasswordp1".
	 */
	public static final String OUTBOUND_PROXY_PASSWORD="OutboundProxyPassword";
	
	/**
	 * Shared by all instances; the writer stores a secret under a handle, and the two readers give
	 * back either the real or the masked value stored for that handle.
	 */
	private static PassmanStore.PassmanStoreWriter passmanStoreWriter = new PassmanStore.PassmanStoreWriter();
	private static PassmanStore.PassmanStoreReader passmanStoreReader = new PassmanStore.PassmanStoreReader();
	private static PassmanStore.MaskedPwdReader maskedPwdReader = new PassmanStore.MaskedPwdReader();
	/**
	 * Looked up from the bean registry when the instance is built; only notifyUpdate uses it, to
	 * turn a stored handle back into the real password.
	 */
	private IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(OutboundProxySettingsManager.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();
	
	public OutboundProxySettingsManager() {
		super(NotifierType.OUTBOUNDPROXYSETTINGS_MANAGER, GatewayEntityType.OUTBOUNDPROXY_SETTINGS);
	}

	public ISOutboundProxySettingsManager getIsOutboundProxySettingsManager() {
		return isOutboundProxySettingsManager;
	}

	public void setIsOutboundProxySettingsManager(
			ISOutboundProxySettingsManager outboundProxySettingsManager) {
		this.isOutboundProxySettingsManager = outboundProxySettingsManager;
	}

	@Override
	public void saveOutboundProxySettings(OutboundProxySettings obs) throws Exception{
		logger.traceString("Updating outboundproxy Settings");
		retrievePasswords(obs);
		isOutboundProxySettingsManager.saveToIS(obs);
		// A default proxy is always stored as "Enabled", whatever status the caller sent.
		if ("Y".equals(obs.getIsDefault())) {
			obs.setIsDefault("Y");
			obs.setStatus("Enabled");
		}
		setUpPasswordHandles(obs);
		getPersistenceHandler().saveEntity(obs.getEntityId(), obs);
		// The notification carries the entity id and the caller; notifyUpdate on the receiving
		// nodes reads both.
		NotifyData nProxdata=new NotifyData(NotifierType.OUTBOUNDPROXYSETTINGS_MANAGER, obs.getEntityId());
		nProxdata.setProperty("caller", obs.getCaller());
		sendUpdateNotification(nProxdata);
	}

	/**
	 * Writes only the local entity: nothing reaches ISOutboundProxySettingsManager, no password
	 * handle is set up and no notification is sent.
	 */
	public void savetoESOnly(OutboundProxySettings obs){
		getPersistenceHandler().saveEntity(obs.getEntityId(), obs);
	}
	
    private void setUpPasswordHandles(OutboundProxySettings obs) throws Exception {
        String password = obs.getPassword();
        // Nothing happens for a null or empty password, so the existing handle and stored secret
        // stay as they are.
        if (!StringUtils.isEmpty(password)) {
            String passwordHandle = computePasswordHandle(obs);
            passmanStoreWriter.storeSecret(password, passwordHandle);
            obs.setPasswordHandle(passwordHandle);
            // The password field ends up holding the masked value read back for the new handle,
            // not the plain text.
            obs.setPassword(maskedPwdReader.readSecret(passwordHandle));
        }
    }
    
    private String computePasswordHandle(GatewayEntity obs) {
        return OUTBOUND_PROXY_PASSWORD + obs.getEntityId();
    }
    
    @Override
    public Collection<OutboundProxySettings> getAllOutbonudProxies() throws Exception {
    	return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
	}
    
    // Replaces a masked password with the real one from the password store
    private void retrievePasswords(OutboundProxySettings obps) throws Exception {
		String passwordHandle = computePasswordHandle(obps);
		// The password is swapped only when the incoming value equals the masked value for this
		// entity's handle. A newly typed password does not match, so it is kept as given and later
		// stored by setUpPasswordHandles.
		if (maskedPwdReader.readSecret(passwordHandle).equals((obps.getPassword()))) {
			obps.setPassword(passmanStoreReader.readSecret(passwordHandle));
		}
	}

	@Override
	public OutboundProxySettings getOutboundProxy(String proxyId) {
		return getPersistenceHandler().getEntity(proxyId);
	}
	
	@Override
	public void deleteOutboundProxySettings(String proxyAlias) throws Exception {
		// Deletes from ISOutboundProxySettingsManager first, then the local entity, then notifies.
		// If the first step throws, the local entity is kept and no notification goes out.
		logger.traceString("Deleting outboundproxy Settings" + proxyAlias);
		isOutboundProxySettingsManager.delete(proxyAlias, BaseUtils.getCurrentUser());
		getPersistenceHandler().deleteEntity(proxyAlias);
		NotifyData nProxdata=new NotifyData(NotifierType.OUTBOUNDPROXYSETTINGS_MANAGER , proxyAlias);
		nProxdata.setProperty("caller", BaseUtils.getCurrentUser());
		sendDeleteNotification(nProxdata);
	}

	@Override
	public void enableOutboundProxySettings(String proxyAlias) throws Exception {
		logger.traceString("Enabling outboundproxy Settings" + proxyAlias);
		// A null or empty alias is rejected before any store is touched.
		if (!StringUtils.isEmpty(proxyAlias)) {
			// Enabling on the ISOutboundProxySettingsManager side happens before the local lookup.
			// If the local entity is missing, that change has already been made when the exception
			// below is thrown.
			isOutboundProxySettingsManager.enable(proxyAlias, BaseUtils.getCurrentUser());
			OutboundProxySettings ops = getPersistenceHandler().getEntity(proxyAlias);
			if (ops != null) {
				ops.setStatus("Enabled");
				getPersistenceHandler().saveEntity(ops.getEntityId(), ops);
				// Unlike a save, this notification sets no "caller" property.
				NotifyData nProxdata = new NotifyData(NotifierType.OUTBOUNDPROXYSETTINGS_MANAGER, ops.getEntityId());
				sendUpdateNotification(nProxdata);
			} else {
				logger.traceString(
						"could not able to locate the outboundproxy settings - " + proxyAlias);
				throw new Exception("Unable to enable Outbound proxy settings " + proxyAlias);
			}
		} else {
			throw new Exception("proxyAlias cannot be empty");
		}
	}

	@Override
	public void disableOutboundProxySettings(String proxyAlias) throws Exception {
		logger.traceString("Disabling outboundproxy Settings" + proxyAlias);
		// Same flow as enableOutboundProxySettings, with status "Disabled".
		if (!StringUtils.isEmpty(proxyAlias)) {
			isOutboundProxySettingsManager.disable(proxyAlias, BaseUtils.getCurrentUser());
			OutboundProxySettings ops = getPersistenceHandler().getEntity(proxyAlias);
			if (ops != null) {
				ops.setStatus("Disabled");
				getPersistenceHandler().saveEntity(ops.getEntityId(), ops);
				NotifyData nProxdata = new NotifyData(NotifierType.OUTBOUNDPROXYSETTINGS_MANAGER, ops.getEntityId());
				sendUpdateNotification(nProxdata);
			} else {
				logger.traceString(
						"could not able to locate the outboundproxy settings - " + proxyAlias);
				throw new Exception("Unable to disable Outbound proxy settings " + proxyAlias);
			}
		} else {
			throw new Exception("proxyAlias cannot be empty");
		}
	}
	
	@Override
	public void notifyUpdate(NotifyData notifyData) {
		super.notifyUpdate(notifyData);
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled())
			logger.debug(
					"OutboundProxySettingsManager" + " notifyUpdate: cache for id: " + id);
		try {
			OutboundProxySettings obs = getPersistenceHandler().getEntity(id);
			if (obs == null) {
				if (logger.isTraceEnabled())
					logger.traceString("could not able to locate the outboundproxy settings - " + id);
			}

			if (obs != null) {
				String caller = (String) notifyData.getProperty("caller");
				obs.setCaller(caller);
				String passwordHandle = obs.getPasswordHandle();
				if (!StringUtils.isEmpty(passwordHandle)) {
					String password = passman.retrievePassword(passwordHandle);
					obs.setPassword(password);
				}
				isOutboundProxySettingsManager.saveToIS(obs);
				String status = obs.getStatus();
				if ("Enabled".equals(status)) {
					isOutboundProxySettingsManager.enable(obs.getEntityId(), caller);
				} else if ("Disabled".equals(status)) {
					isOutboundProxySettingsManager.disable(obs.getEntityId(), caller);
				}
			}
		} catch (Exception e) {
			logger.errorStackTrace("Error while cluster replication the update of outboundproxy", e);
		}
	}
	
	@Override
	public void notifyDelete(NotifyData notifyData) {
		String proxyAliasName = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled())
			logger.debug(
					"OutboundProxySettingsManager" + " notifyDelete: cache for id: " + proxyAliasName);
		try {
			// The ISOutboundProxySettingsManager delete is skipped for an empty id, but
			// super.notifyDelete below still runs, and it also runs after a caught failure.
			if (!StringUtils.isEmpty(proxyAliasName)) {
				isOutboundProxySettingsManager.delete(proxyAliasName, (String) notifyData.getProperty("caller"));
			}
		} catch (Exception e) {
			logger.errorStackTrace("Error while cluster replication the delete of outboundproxy " + proxyAliasName, e);
		}
		super.notifyDelete(notifyData);
	}
	
	@Override
	public void deleteEntities(List<String> ids) throws Exception {
		// Ids are deleted one by one, and each one sends its own notification; an exception stops
		// the loop, so later ids are left in place.
		for (String id : ids) {
			deleteOutboundProxySettings(id);
		}
	}

}
