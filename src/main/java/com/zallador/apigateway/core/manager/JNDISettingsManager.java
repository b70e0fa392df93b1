/*
 * Manages JNDI provider aliases, each keyed by its JNDI alias name. Create, update and delete
 * apply the alias to IS through ISJNDIManager, persist it and notify the cluster, and the notify
 * callbacks replay the stored alias into IS on receiving nodes. The security credentials are kept
 * in the password manager under PWD_HANDLE plus id plus security principal, while the saved entity
 * holds the mask. Here password store and lookup failures are logged and not thrown: a failed
 * lookup yields null.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.jms.JNDIProviderAlias;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.jms.ISJNDIManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.apigateway.core.utils.ISUtilities;

import java.util.List;

/**
 * This class which encapsulates methods to CRUD JNDI configuration at
 * webmethods.
 */
public class JNDISettingsManager extends BaseManager<JNDIProviderAlias> {

	public static final String BEAN_NAME = "jndiSettingsManager";
	/**
	 * Joined to id and principal with no separator, so id "j1" and principal "admin" give
	 * "apigw.jndi.jndiSettingsj1admin".
	 */
	protected static final String PWD_HANDLE = "apigw.jndi.jndiSettings";
	protected static final String MASK_PASSWORD = "*****";
	/**
	 * The NotifyData property naming the user whose IS state is set before replaying a change.
	 */
	private static final String IS_CURRENT_USER = "is.currentUser";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(JNDISettingsManager.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);

	private static final PGLogger logger = LOG_RES.logger();

	private ISJNDIManager isJNDIManager;
	ISUtilities isUtilities = (ISUtilities) BeanConfigUtil.getInstance().getBean("isUtilities");
	IPasswordManager passMan = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");

	public JNDISettingsManager() {
		super(NotifierType.JNDI_SETTINGS_MANAGER, GatewayEntityType.JNDI_SETTINGS);
	}

	/**
	 * Method allows configuring JNDI settings of the given jndi name. Parameter
	 * bean encapsulates instance of {@link JNDIProviderAlias} required for
	 * configuring JNDI setup in webmethods.
	 * 
	 * @param jndiSettings The JNDI Provider Alias DTO.
	 * @throws Exception Exception details
	 */
	public void create(final JNDIProviderAlias jndiSettings) throws Exception {
		logger.traceString("Creating JNDI settings");
		jndiSettings.setId(jndiSettings.getJndiAliasName());
		// This runs before the existence check, so a masked credential is resolved from whatever
		// is stored under id+principal; a failed lookup leaves it null.
		retrievePwd(jndiSettings);
		if (get(jndiSettings.getId()) != null) {
			throw new Exception("JNDI already exists");
		}
		// create the JNDI provider alias
		isJNDIManager.create(jndiSettings);
		String securityCredentials = jndiSettings.getSecurityCredentials();
		// Null credentials are neither stored nor masked, so the entity is saved with null.
		if (securityCredentials != null) {
			// A storage failure is only logged, so the field is still masked and the entity still
			// saved.
			storePassword(getPasswordHandleKey(jndiSettings), securityCredentials);
			jndiSettings.setSecurityCredentials(MASK_PASSWORD);
		}
		getPersistenceHandler().saveEntity(jndiSettings.getId(), jndiSettings);
		sendCreateNotification(jndiSettings.getId());

		logger.traceString("Succesfully created JNDI settings");
	}

	/**
	 * Method allows updating JNDI settings of the given jndi name. Parameter bean
	 * encapsulates instance of {@link JNDIProviderAlias} required for configuring
	 * JNDI setup in webmethods.
	 * 
	 * @param jndiSettings The JNDI provider DTO.
	 * @throws Exception Exception details.
	 */
	public void update(final JNDIProviderAlias jndiSettings) throws Exception {
		logger.traceString("Updating  JNDI settings");
		jndiSettings.setId(jndiSettings.getJndiAliasName());
		JNDIProviderAlias existing = get(jndiSettings.getId());
		// A masked credential is read under the stored copy's principal, since the request may
		// carry a new one.
		if (existing != null && MASK_PASSWORD.equalsIgnoreCase(jndiSettings.getSecurityCredentials())) {
			jndiSettings.setSecurityCredentials(retrievPassword(getPasswordHandleKey(existing)));
		}
		retrievePwd(jndiSettings);
		// Example: principal unchanged and mask sent, so the resolved credential equals the stored
		// one and IS receives "false".
		isJNDIManager.update(jndiSettings, isPasswordChanged(jndiSettings));
		String securityCredentials = jndiSettings.getSecurityCredentials();
		if (securityCredentials != null) {
			storePassword(getPasswordHandleKey(jndiSettings), securityCredentials);
			jndiSettings.setSecurityCredentials(MASK_PASSWORD);
		}
		// Ids match, since both come from the alias name, so the keys differ only when the
		// principal changed; the old entry goes after the new one is stored.
		if (existing != null && !getPasswordHandleKey(existing).equals(getPasswordHandleKey(jndiSettings))) {
			passMan.removePassword(PWD_HANDLE + getPasswordHandleKey(existing));
		}
		getPersistenceHandler().saveEntity(jndiSettings.getId(), jndiSettings);
		sendUpdateNotification(jndiSettings.getId());
	}

	/**
	 * Method to check whether password is changed or not.
	 * 
	 * @param jndiProviderAlias jndi provider Alias.
	 * @return "true" if the password differs from the stored one, otherwise "false".
	 */
	protected String isPasswordChanged(final JNDIProviderAlias jndiProviderAlias) {
		// Returns "false" when both values are null or they are equal; any other mix, such as only
		// one being null, returns "true".
		String oldPassword = retrievPassword(getPasswordHandleKey(jndiProviderAlias));
		if (oldPassword == null && jndiProviderAlias.getSecurityCredentials() == null
				|| (oldPassword != null && oldPassword.equals(jndiProviderAlias.getSecurityCredentials()))) {
			return "false";
		} else {
			return "true";
		}
	}

	/**
	 * Method facilitating delete JNDI settings at webmethods.
	 * 
	 * @param jndiId The JNDI id.
	 * @throws Exception Exception details.
	 */
	public void delete(String jndiId) throws Exception {
		final boolean isTraceEnabled = logger.isTraceEnabled();
		if (isTraceEnabled)
			logger.traceString("delete JNDI settings - " + jndiId);
		// read the JNDI if available
		JNDIProviderAlias jndiSettings = get(jndiId);
		if (jndiSettings != null) {
			// Uses the stored copy, so the password handle comes from the principal that was
			// saved.
			isJNDIManager.delete(jndiSettings);
			passMan.removePassword(PWD_HANDLE + getPasswordHandleKey(jndiSettings));
			getPersistenceHandler().deleteEntity(jndiId);
			sendDeleteNotification(jndiId);
		} else {
			if (isTraceEnabled)
				logger.traceString("delete JNDI settings - Could not locate JNDI settings - " + jndiId);
		}
	}

	public ISJNDIManager getIsJNDIManager() {
		return isJNDIManager;
	}

	public void setIsJNDIManager(ISJNDIManager isJNDIManager) {
		this.isJNDIManager = isJNDIManager;
	}

	public JNDIProviderAlias get(String jndiId) {

		final boolean isTraceEnabled = logger.isTraceEnabled();
		if (isTraceEnabled)
			logger.traceString("read JNDI settings - " + jndiId);
		JNDIProviderAlias jndiObj = getPersistenceHandler().getEntity(jndiId);
		if (jndiObj == null) {
			if (isTraceEnabled)
				logger.traceString("could not able to locate the JNDI object - " + jndiId);
			return null;
		}

		return jndiObj;
	}

	public List<JNDIProviderAlias> getAll() {
		logger.traceString("read all available JNDI settings");
		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
	}

	private void retrievePwd(JNDIProviderAlias jndiProviderAlias) {
		// retrieve password
		if (jndiProviderAlias.getSecurityCredentials() != null
				&& jndiProviderAlias.getSecurityCredentials().equalsIgnoreCase(MASK_PASSWORD)) {
			jndiProviderAlias.setSecurityCredentials(retrievPassword(getPasswordHandleKey(jndiProviderAlias)));
		}
	}

	private String getPasswordHandleKey(JNDIProviderAlias jndiSettings) {
		// A null id or principal becomes the text "null" in the key.
		return jndiSettings.getId() + jndiSettings.getSecurityPrincipal();
	}

	private void storePassword(String key, String password) {
		if (password != null) {
			if (!MASK_PASSWORD.equals(password)) {
				try {
					passMan.storePassword(PWD_HANDLE + key, password);

				} catch (Exception e) {
					// Unlike lookup in create, this does not throw, so the caller still masks the
					// field.
					LOG_RES.logger().error("0005.0036", e.getMessage());
				}
			}
		}
	}

	private String retrievPassword(String key) {
		try {
			return passMan.retrievePassword(PWD_HANDLE + key);

		} catch (Exception e) {
			// Any failure becomes a null result, which callers treat as "no password".
			LOG_RES.logger().error("0005.0036", e.getMessage());

		}
		return null;
	}

	@Override
	public void notifyCreate(NotifyData notifyData) {
		super.notifyCreate(notifyData);
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.traceString("JNDISettingsNotificationSender notifyCreate: cache for id: " + id);
		}
		try {
			// IS calls below run as the user named in the notification.
			this.isUtilities.initISState((String) notifyData.getProperty(IS_CURRENT_USER));
			JNDIProviderAlias jndiObj = this.get(id);
			if (jndiObj != null) {
				// The replicated entity carries the mask, so the stored credential is put back
				// before IS creation.
				retrievePwd(jndiObj);
				isJNDIManager.create(jndiObj);
			}
		} catch (Exception e) {
			logger.errorString(e.getMessage());
		}

	}

	@Override
	public void notifyUpdate(NotifyData notifyData) {
		super.notifyUpdate(notifyData);
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.traceString("JNDISettingsNotificationSender notifyUpdate: cache for id: " + id);
		}
		try {
			this.isUtilities.initISState((String) notifyData.getProperty(IS_CURRENT_USER));
			JNDIProviderAlias jndiObj = this.get(id);
			if (jndiObj != null) {
				retrievePwd(jndiObj);
				// The stored entity holds only the mask, so the stored password is always applied.
				isJNDIManager.update(jndiObj, "true");
			}
		} catch (Exception e) {
			logger.errorString(e.getMessage());
		}
	}

	@Override
	public void notifyDelete(NotifyData notifyData) {
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.traceString("JNDISettingsNotificationSender notifyDelete: cache for id: " + id);
		}
		try {
			this.isUtilities.initISState((String) notifyData.getProperty(IS_CURRENT_USER));
			JNDIProviderAlias jndiObj = this.get(id);
			if (jndiObj != null)
				isJNDIManager.delete(jndiObj);
		} catch (Exception e) {
			// Errors are logged only; super.notifyDelete still runs afterwards.
			logger.errorString(e.getMessage());
		}
		super.notifyDelete(notifyData);
	}

	@Override
	public void deleteEntities(List<String> ids) throws Exception {
		for (String id : ids) {
			// delete already ignores ids that are not stored, so the loop needs no check of its
			// own.
			delete(id);
		}
	}

}
