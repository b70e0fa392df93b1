/*
 * Manages web service endpoint aliases whose type is "provider" or "consumer". Each create, update
 * or delete is pushed to the matching IS JMS provider or consumer manager, then persisted through
 * the persistence handler, then announced to the cluster. Provider aliases also get a JMS trigger
 * named "wm.namespace.ws:wseTrigger_" plus the alias name, created after saving and deleted after
 * removal. Consumer passwords live in the password manager under PWD_HANDLE plus id plus user, and
 * the saved entity holds only the mask. The notify callbacks replay the stored alias into IS on
 * receiving nodes, after setting the IS user carried in the notification.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.jms.JMSConsumerAlias;
import com.zallador.apigateway.api.model.jms.JMSProviderAlias;
import com.zallador.apigateway.api.model.jms.JMSTrigger;
import com.zallador.apigateway.api.model.jms.WebserviceEndpointAlias;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.jms.ISJMSConsumerManager;
import com.zallador.apigateway.core.jms.ISJMSProviderManager;
import com.zallador.apigateway.core.jms.ISJMSTriggerManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.apigateway.core.utils.ISUtilities;

import java.util.List;

/**
 * Class which encapsulates methods for configuring JMS/Webservice endpoint in webmethods via API gateway
 */
public class JMSWebserviceEndpointManager extends BaseManager<WebserviceEndpointAlias> {

	public static final String BEAN_NAME = "jmsWebserviceEndpointManager";

	/**
	 * Alias types are compared without regard to case; an alias of any other type makes no IS call
	 * but is still persisted, and the notify callbacks skip it.
	 */
	public static final String STR_PROVIDER = "provider";

	public static final String STR_CONSUMER = "consumer";

	/**
	 * The prefix and key are joined with no separator, so id "a1" and user "bob" give the handle
	 * "apigw.jms.webserviceEndpointa1bob".
	 */
	protected static final String PWD_HANDLE = "apigw.jms.webserviceEndpoint";
	/**
	 * Callers send this mask back to mean "keep the stored password", and the saved entity carries
	 * it in place of the real value.
	 */
	protected static final String MASK_PASSWORD = "*****";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(JMSWebserviceEndpointManager.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);

	private static final PGLogger logger = LOG_RES.logger();
	/**
	 * The NotifyData property holding the user whose IS state is set before a replicated change is
	 * applied.
	 */
	public static final String IS_CURRENT_USER = "is.currentUser";

	private ISJMSProviderManager isjmsProviderManager;
	private ISJMSTriggerManager isjmsTriggerManager;
	private ISJMSConsumerManager isjmsConsumerManager;
	/**
	 * Both beans are looked up by name from BeanConfigUtil once per instance, when its fields are
	 * initialised.
	 */
	ISUtilities isUtilities = (ISUtilities) BeanConfigUtil.getInstance().getBean("isUtilities");
	IPasswordManager passMan = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");

	public ISJMSProviderManager getIsjmsProviderManager() {
		return isjmsProviderManager;
	}

	public void setIsjmsProviderManager(ISJMSProviderManager isJMSProviderManager) {
		this.isjmsProviderManager = isJMSProviderManager;
	}

	public ISJMSTriggerManager getIsjmsTriggerManager() {
		return isjmsTriggerManager;
	}

	public void setIsjmsTriggerManager(ISJMSTriggerManager isjmsTriggerManager) {
		this.isjmsTriggerManager = isjmsTriggerManager;
	}

	public ISJMSConsumerManager getIsjmsConsumerManager() {
		return isjmsConsumerManager;
	}

	public void setIsjmsConsumerManager(ISJMSConsumerManager isjmsConsumerManager) {
		this.isjmsConsumerManager = isjmsConsumerManager;
	}

	public JMSWebserviceEndpointManager() {
		super(NotifierType.JMS_WEBSERVICE_ENDPOINT, GatewayEntityType.JMS_WEBSERVICE_ENDPOINT);
	}

	public void create(final WebserviceEndpointAlias webserviceEndpointAlias) throws Exception {
		logger.traceString("Creating JMS provider alias");
		String type = webserviceEndpointAlias.getAliasType();
		// The alias name becomes the persistence id, so two aliases with the same name collide and
		// the second create is rejected.
		webserviceEndpointAlias.setId(webserviceEndpointAlias.getAlias());
		if (get((webserviceEndpointAlias.getId())) != null) {
			throw new Exception("webserviceEndpointAlias already exists");
		}
		if (STR_PROVIDER.equalsIgnoreCase(type)) {
			// Casting through Object defers the type check to run time, so a ClassCastException is
			// thrown if the object is not really a JMSProviderAlias.
			isjmsProviderManager.create((JMSProviderAlias) (Object) webserviceEndpointAlias);
		} else if (STR_CONSUMER.equalsIgnoreCase(type)) {
			JMSConsumerAlias jmsConsumerAlias = (JMSConsumerAlias) (Object) webserviceEndpointAlias;
			// The id was set above, so a masked password can be resolved from its id+user handle
			// before IS receives it.
			retrievePwd(jmsConsumerAlias);
			isjmsConsumerManager.create(jmsConsumerAlias);
			// hide password in store
			String password = jmsConsumerAlias.getPassword();
			// The password is stored only after IS accepted the alias; a storage failure throws,
			// so the entity is then not saved.
			if (password != null) {
				storePassword(getPasswordHandleKey(jmsConsumerAlias), password);
				jmsConsumerAlias.setPassword(MASK_PASSWORD);
			}
		}

		// Saving comes after the IS call, so an IS failure propagates before anything is persisted
		// or announced.
		getPersistenceHandler().saveEntity(webserviceEndpointAlias.getId(), webserviceEndpointAlias);
		sendCreateNotification(webserviceEndpointAlias.getId());

		if (STR_PROVIDER.equalsIgnoreCase(type)) {
			JMSTrigger jmsTrigger = this.isjmsTriggerManager
					.get("wm.namespace.ws:wseTrigger_" + webserviceEndpointAlias.getAlias());
			// The trigger is read back from IS under the name derived from the alias, then passed
			// to the JMSTriggerManager bean so it is handled as a gateway entity too.
			JMSTriggerManager jmsTriggerManager = (JMSTriggerManager) BeanConfigUtil.getInstance()
					.getBean("jmsTriggerManager");
			jmsTriggerManager.create(jmsTrigger);
		}
		logger.traceString("Succesfully created webserviceEndpointAlias");

	}

	/**
	 * Method allows configuring webserviceEndpoint alias of the given
	 * webserviceEndpoint alias type. Webservice endpoint alias name is specified by
	 * the use.
	 * 
	 * @param webserviceEndpointAlias The webserviceEndpoint alias DTO.
	 * @throws Exception Exception details
	 */
	public void update(WebserviceEndpointAlias webserviceEndpointAlias) throws Exception {
		logger.traceString("Updating webserviceEndpointAlias ");

		String type = webserviceEndpointAlias.getAliasType();
		// Same id rule as create, but with no existence check, so update also saves an alias that
		// was never created.
		webserviceEndpointAlias.setId(webserviceEndpointAlias.getAlias());
		if (STR_PROVIDER.equalsIgnoreCase(type)) {
			isjmsProviderManager.update((JMSProviderAlias) (Object) webserviceEndpointAlias);
		} else if (STR_CONSUMER.equalsIgnoreCase(type)) {
			// retrieve password
			JMSConsumerAlias jmsConsumerAlias = (JMSConsumerAlias) (Object) webserviceEndpointAlias;
			Object storedAlias = get(jmsConsumerAlias.getId());
			// The old key comes from the stored copy, because the user may have changed and the
			// new id+user handle would then find nothing.
			String oldKey = storedAlias instanceof JMSConsumerAlias ? getPasswordHandleKey((JMSConsumerAlias) storedAlias) : null;
			// Example: stored user "bob", request user "amy" with the mask; the password is read
			// under "a1bob" rather than "a1amy".
			if (oldKey != null && MASK_PASSWORD.equalsIgnoreCase(jmsConsumerAlias.getPassword())) {
				jmsConsumerAlias.setPassword(retrievPassword(oldKey));
			}
			// If nothing was stored, a masked password is still looked up, now under the new
			// handle.
			retrievePwd(jmsConsumerAlias);
			isjmsConsumerManager.update(jmsConsumerAlias);
			// hide password in store
			String password = jmsConsumerAlias.getPassword();
			if (password != null) {
				String newKey = getPasswordHandleKey(jmsConsumerAlias);
				storePassword(newKey, password);
				// After a user change the password now sits under the new handle, so the entry
				// under the old one is removed.
				if (oldKey != null && !oldKey.equals(newKey)) {
					this.passMan.removePassword(PWD_HANDLE + oldKey);
				}
				jmsConsumerAlias.setPassword(MASK_PASSWORD);
			}

		}
		getPersistenceHandler().saveEntity(webserviceEndpointAlias.getId(), webserviceEndpointAlias);
		sendUpdateNotification(webserviceEndpointAlias.getId());
	}

	/**
	 * Support method facilitating delete JMS configuration at webmethods.
	 * 
	 * @param webserviceEndpointAlias The webserviceEndpoint alias DTO.
	 * @throws Exception General exception caught.
	 */
	public void delete(final WebserviceEndpointAlias webserviceEndpointAlias) throws Exception {
		final boolean isTraceEnabled = logger.isTraceEnabled();
		String type = webserviceEndpointAlias.getAliasType();
		// The id comes from the given object, and so do the type and the password handle used
		// below; the stored copy only confirms that the alias exists.
		final String id = webserviceEndpointAlias.getId();
		if (isTraceEnabled)
			logger.traceString("delete webserviceEndpointAlias  - " + id);

		// read the WebserviceEndpointAlias if available
		WebserviceEndpointAlias webserviceEndpointAliasObj = get(id);
		if (webserviceEndpointAliasObj != null) {
			if (STR_PROVIDER.equalsIgnoreCase(type)) {
				isjmsProviderManager.delete((JMSProviderAlias) (Object) webserviceEndpointAlias);
			} else if (STR_CONSUMER.equalsIgnoreCase(type)) {
				this.isjmsConsumerManager.delete((JMSConsumerAlias) (Object) webserviceEndpointAlias);
				this.passMan.removePassword(
						PWD_HANDLE + getPasswordHandleKey((JMSConsumerAlias) (Object) webserviceEndpointAlias));
			}
			// The entity is removed and announced before the provider's trigger is deleted.
			getPersistenceHandler().deleteEntity(id);
			sendDeleteNotification(id);
			if (STR_PROVIDER.equalsIgnoreCase(type)) {
				JMSTriggerManager jmsTriggerManager = (JMSTriggerManager) BeanConfigUtil.getInstance()
						.getBean("jmsTriggerManager");
				jmsTriggerManager.delete("wm.namespace.ws:wseTrigger_" + webserviceEndpointAlias.getAlias());
			}
		} else {
			if (isTraceEnabled)
				logger.traceString("delete webserviceEndpointAlias  - Could not locate webserviceEndpointAlias  - " + id);
		}
	}

	/**
	 * Support method to delete JMS configuration at webmethods.
	 * 
	 * @param webserviceEndpointAliasId The JMS Name.
	 * @throws Exception General exception caught.
	 */
	public void delete(String webserviceEndpointAliasId) throws Exception {
		final boolean isTraceEnabled = logger.isTraceEnabled();
		if (isTraceEnabled)
			logger.traceString("delete webserviceEndpointAlias  - " + webserviceEndpointAliasId);

		// read the WebserviceEndpointAlias
		WebserviceEndpointAlias webserviceEndpointAliasObj = get(webserviceEndpointAliasId);
		if (webserviceEndpointAliasObj != null) {
			// Passing the stored copy means type, alias name and user come from what was saved,
			// not from the caller.
			delete(webserviceEndpointAliasObj);
		} else {
			if (isTraceEnabled)
				logger.traceString(
						"delete webserviceEndpointAlias  - Could not locate webserviceEndpointAlias  - " + webserviceEndpointAliasId);
		}
	}

	public WebserviceEndpointAlias get(String webserviceEndpointAliasId) {
		final boolean isTraceEnabled = logger.isTraceEnabled();
		if (isTraceEnabled)
			logger.traceString("read webserviceEndpointAlias - " + webserviceEndpointAliasId);
		// Returns whatever the persistence handler holds for the id, or null.
		WebserviceEndpointAlias webserviceEndpointAlias = getPersistenceHandler()
				.getEntity(webserviceEndpointAliasId);
		if (webserviceEndpointAlias == null) {
			if (isTraceEnabled)
				logger.traceString("could not able to locate the webserviceEndpointAlias - " + webserviceEndpointAliasId);
			return null;
		}
		return webserviceEndpointAlias;
	}

	public List<WebserviceEndpointAlias> getAll() {
		logger.traceString("read all available webserviceEndpointAlias");

		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());

	}

	/**
	 * Only the mask is replaced, compared without regard to case. If the lookup fails, an
	 * exception is thrown.
	 */
	private void retrievePwd(JMSConsumerAlias jmsConsumerAlias) {
		// retrieve password
		if (jmsConsumerAlias.getPassword() != null
				&& jmsConsumerAlias.getPassword().equalsIgnoreCase(MASK_PASSWORD)) {
			// The handle is built from the alias's own id and user, so the id must be set before
			// this runs.
			jmsConsumerAlias.setPassword(retrievPassword(getPasswordHandleKey(jmsConsumerAlias)));
		}
	}

	/**
	 * Null and the mask are never stored, so re-saving a masked alias keeps the existing password.
	 * Storage failures are logged and rethrown, so the caller does not mask the field.
	 */
	private void storePassword(String key, String password) {
		if (password != null) {
			if (!MASK_PASSWORD.equals(password)) {
				try {
					passMan.storePassword(PWD_HANDLE + key, password);

				} catch (Exception e) {
					LOG_RES.logger().error("0005.0036", e.getMessage());
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Throws on any failure from the password manager.
	 */
	private String retrievPassword(String key) {
		try {
			return passMan.retrievePassword(PWD_HANDLE + key);
		} catch (Exception e) {
			LOG_RES.logger().error("0005.0036", e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * The id and user are joined with no separator; a null id or user becomes the text "null" in
	 * the key.
	 */
	private String getPasswordHandleKey(JMSConsumerAlias jmsConsumerAlias) {
		if (jmsConsumerAlias instanceof JMSConsumerAlias) {
			return jmsConsumerAlias.getId() + jmsConsumerAlias.getUser();
		}
		return null;
	}

	@Override
	public void notifyCreate(NotifyData notifyData) {
		super.notifyCreate(notifyData);
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.traceString("JMSWebserviceEndpointAliasSender notifyCreate: cache for id: " + id);
		}
		String type = null;
		try {
			// IS calls below run as the user named in the notification.
			this.isUtilities.initISState((String) notifyData.getProperty(IS_CURRENT_USER));
			// Only the create path loads the id into the persistence handler before reading it.
			this.getPersistenceHandler().load(id);
			WebserviceEndpointAlias webserviceEndpointAlias = this.get(id);
			if (webserviceEndpointAlias != null) {
				type = webserviceEndpointAlias.getAliasType();
				if (STR_PROVIDER.equalsIgnoreCase(type)) {
					isjmsProviderManager.create((JMSProviderAlias) (Object) webserviceEndpointAlias);
				} else if (STR_CONSUMER.equalsIgnoreCase(type)) {
					// The replicated entity holds only the mask, so the real password is read from
					// the password manager before IS receives the alias.
					retrievePwd((JMSConsumerAlias) (Object) webserviceEndpointAlias);
					isjmsConsumerManager.create((JMSConsumerAlias) (Object) webserviceEndpointAlias);
				}
			}
		} catch (Exception e) {
			// Failures are only logged, so one node's IS error never reaches the notifier.
			logger.errorString(e.getMessage());
		}
	}

	@Override
	public void notifyUpdate(NotifyData notifyData) {
		super.notifyUpdate(notifyData);
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.traceString("JMSWebserviceEndpointAliasSender notifyUpdate: cache for id: " + id);
		}
		try {
			this.isUtilities.initISState((String) notifyData.getProperty(IS_CURRENT_USER));
			WebserviceEndpointAlias webserviceEndpointAlias = this.get(id);
			if (webserviceEndpointAlias != null) {
				String type = webserviceEndpointAlias.getAliasType();
				if (STR_PROVIDER.equalsIgnoreCase(type)) {
					isjmsProviderManager.update((JMSProviderAlias) (Object) webserviceEndpointAlias);
				} else if (STR_CONSUMER.equalsIgnoreCase(type)) {
					retrievePwd((JMSConsumerAlias) (Object) webserviceEndpointAlias);
					isjmsConsumerManager.update((JMSConsumerAlias) (Object) webserviceEndpointAlias);
				}
			}
		} catch (Exception e) {
			logger.errorString(e.getMessage());
		}
	}

	@Override
	public void notifyDelete(NotifyData notifyData) {
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.traceString("JMSProviderAliasNotificationSender notifyDelete: cache for id: " + id);
		}
		try {
			this.isUtilities.initISState((String) notifyData.getProperty(IS_CURRENT_USER));
			WebserviceEndpointAlias webserviceEndpointAlias = this.get(id);
			if (webserviceEndpointAlias != null) {
				String type = webserviceEndpointAlias.getAliasType();
				if (STR_PROVIDER.equalsIgnoreCase(type)) {
					// IS removal happens before super.notifyDelete, while get can still return the
					// alias.
					isjmsProviderManager.delete((JMSProviderAlias) (Object) webserviceEndpointAlias);
				} else if (STR_CONSUMER.equalsIgnoreCase(type)) {
					isjmsConsumerManager.delete((JMSConsumerAlias) (Object) webserviceEndpointAlias);
				}
			}
		} catch (Exception e) {
			logger.errorString(e.getMessage());
		}
		super.notifyDelete(notifyData);
	}

	@Override
	public void deleteEntities(List<String> ids) throws Exception {
		// Ids with no stored alias are skipped; the others go through the full delete, trigger
		// removal included.
		for (String id : ids) {
			WebserviceEndpointAlias webserviceEndpointAlias = this.get(id);
			if (webserviceEndpointAlias == null) {
				continue;
			}
			delete(webserviceEndpointAlias);

		}

	}

}
