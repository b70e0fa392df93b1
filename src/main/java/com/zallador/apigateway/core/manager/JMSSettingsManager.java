/*
 * Manages JMS connection alias records. Each change goes to the IS side through ISJMSManager, is
 * stored through the base class persistence handler and is announced with a create, update or
 * delete notification. A non-null password given with a change is moved to the password manager,
 * under a key built from PWD_HANDLE, the id and the user. The saved record keeps MASK_PASSWORD in
 * its place, and before any IS call the mask is swapped back for the stored password. The notify
 * methods replay a change by reading the saved record and calling the IS side again.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.jms.JMSConnectionAlias;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.jms.ISJMSManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.apigateway.core.utils.ISUtilities;

import java.util.List;

public class JMSSettingsManager extends BaseManager<JMSConnectionAlias> {
	public static final String BEAN_NAME = "jmsSettingsManager";

    /**
     * Prefix of every password manager key used here; the rest of the key comes from
     * getPasswordHandleKey.
     */
    protected static final String PWD_HANDLE = "apigw.jms.jmsSettings";
	/**
	 * Placeholder kept in saved records and sent back by clients to mean "keep the stored
	 * password". retrievePwd and update match it ignoring case, while storePassword matches it
	 * exactly and skips storing it.
	 */
	protected static final String MASK_PASSWORD = "*****";
	/**
	 * Notification property holding the user passed to initISState before a replayed change.
	 */
	private static final String IS_CURRENT_USER ="is.currentUser";


	private static final PGLoggingResources LOG_RES = new PGLoggingResources(JMSSettingsManager.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);

	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * Injected through the setter and must be set before create, update, enable, disable, delete
	 * or any notify method runs, since each of them calls it.
	 */
	private ISJMSManager isjmsManager;
	
	/**
	 * Both helpers are looked up from the bean registry when the manager is constructed, not
	 * injected.
	 */
	ISUtilities isUtilities = (ISUtilities) BeanConfigUtil.getInstance().getBean("isUtilities");
	IPasswordManager passMan = (IPasswordManager)BeanConfigUtil.getInstance().getBean("passman");
	
	
	public JMSSettingsManager() {
		super(NotifierType.JMS_SETTINGS_MANAGER, GatewayEntityType.JMS_SETTINGS);
	}


	
	
	public ISJMSManager getIsjmsManager() {
		return isjmsManager;
	}




	public void setIsjmsManager(ISJMSManager isjmsManager) {
		this.isjmsManager = isjmsManager;
	}




	/**
	 * Builds the id from the alias name and saves the alias disabled. A masked password is
	 * resolved before the duplicate check, so the IS create receives the clear password; only
	 * afterwards is it moved to the password manager and replaced by the mask in the saved record.
	 * An existing id throws before anything changes on the IS side.
	 */
	public void create(JMSConnectionAlias jmsSettings) throws Exception {
		logger.traceString("Creating JMS settings");
		jmsSettings.setId(jmsSettings.getAliasName());
		jmsSettings.setEnabled(String.valueOf(Boolean.FALSE));
		this.retrievePwd(jmsSettings);
		if (get(jmsSettings.getId()) != null) {
			throw new Exception("JMS already exists");
		}
		isjmsManager.create(jmsSettings);
		String password = jmsSettings.getPassword();
		if(password != null){
			this.storePassword(getPasswordHandleKey(jmsSettings), password);
			jmsSettings.setPassword(JMSSettingsManager.MASK_PASSWORD);
		}

		getPersistenceHandler().saveEntity(jmsSettings.getId(), jmsSettings);
		sendCreateNotification(jmsSettings.getId());
		logger.traceString("Succesfully created JMS settings");
	}

	/**
	 * As in create, the alias is keyed by its alias name and saved disabled, so it needs a
	 * separate enable call afterwards.
	 */
	public void update(JMSConnectionAlias jmsSettings) throws Exception {
		logger.traceString("Updating JMS settings");
		jmsSettings.setId(jmsSettings.getAliasName());
		jmsSettings.setEnabled(String.valueOf(Boolean.FALSE));
		JMSConnectionAlias existing = get(jmsSettings.getId());
		// A masked password from the client is replaced with the one stored under the existing
		// record's key, which still holds the old user: for id "orders" changing user from "a" to
		// "b", the lookup uses "ordersa".
		if (existing != null && MASK_PASSWORD.equalsIgnoreCase(jmsSettings.getPassword())) {
			jmsSettings.setPassword(this.retrievPassword(getPasswordHandleKey(existing)));
		}
		// Acts only if the password is still the mask, which here means no existing record was
		// found; it then looks under the new key.
		this.retrievePwd(jmsSettings);
		// Disables the stored version first: disable reads the saved record, calls the IS disable,
		// saves it with enabled false and sends its own update notification, all before the IS
		// update runs.
		disable(jmsSettings.getId());
		isjmsManager.update(jmsSettings);
		String password = jmsSettings.getPassword();
		if(password != null){
			this.storePassword(getPasswordHandleKey(jmsSettings), password);
			jmsSettings.setPassword(JMSSettingsManager.MASK_PASSWORD);
		}
		// A changed user changes the key, so the old entry is removed after the new one is stored:
		// going from "ordersa" to "ordersb" drops the "ordersa" entry.
		if (existing != null && !getPasswordHandleKey(existing).equals(getPasswordHandleKey(jmsSettings))) {
			passMan.removePassword(PWD_HANDLE + getPasswordHandleKey(existing));
		}
		
		getPersistenceHandler().saveEntity(jmsSettings.getId(), jmsSettings);
		sendUpdateNotification(jmsSettings.getId());
	}

	/**
	 * Removes the alias from the IS side, then its stored password, then the saved record, and
	 * then notifies. An unknown id is only traced and raises no exception.
	 */
	public void delete(String jmsId) throws Exception {
		boolean isTraceEnabled = logger.isTraceEnabled();
		if (isTraceEnabled) {
			logger.traceString("delete JMS settings - " + jmsId);
		}
		JMSConnectionAlias jmsSettingsObj = get(jmsId);
		if (jmsSettingsObj != null) {
			isjmsManager.delete(jmsSettingsObj);
			passMan.removePassword(PWD_HANDLE + this.getPasswordHandleKey(jmsSettingsObj));
			getPersistenceHandler().deleteEntity(jmsId);
			sendDeleteNotification(jmsId);
		} else {
			if (isTraceEnabled) {
				logger.traceString("delete JMS settings - Could not locate JMS settings - " + jmsId);
			}
		}
	}

	/**
	 * Resolves the masked password and asks the IS side to enable. A null reply or one containing
	 * the lowercase word "exception" counts as failure and throws with that reply, leaving the
	 * saved record as it was. On success the record is saved enabled with the password masked
	 * again and the reply is returned; an unknown id returns an empty string.
	 */
	public String enable(String jmsId) throws Exception {
		boolean isTraceEnabled = logger.isTraceEnabled();
		String message = "";
		if (isTraceEnabled) {
			logger.traceString("Enabling JMS Connection - " + jmsId);
		}
		JMSConnectionAlias jmsConnectionAlias = get(jmsId);
		if (jmsConnectionAlias != null) {
			this.retrievePwd(jmsConnectionAlias);
			message = isjmsManager.enable(jmsConnectionAlias);
			if (message == null || message.contains("exception")) {
				logger.traceString("Error while enabling the JMS settings - " + message);
				throw new Exception(message);
			}
			jmsConnectionAlias.setEnabled(String.valueOf(Boolean.TRUE));
			// The password was just resolved from the store, so this rewrites the same entry
			// before masking it again.
			String password = jmsConnectionAlias.getPassword();
			if(password != null){
				this.storePassword(getPasswordHandleKey(jmsConnectionAlias), password);
				jmsConnectionAlias.setPassword(JMSSettingsManager.MASK_PASSWORD);
			}
			
			getPersistenceHandler().saveEntity(jmsConnectionAlias.getId(), jmsConnectionAlias);
			sendUpdateNotification(jmsConnectionAlias.getId());
		} else {
			if (isTraceEnabled) {
				logger.traceString("Enabling JMS Connection   - Could not locate JMS settings  - " + jmsId);
			}
		}
		return message;

	}

	/**
	 * Unlike enable, the IS reply is not checked: the record is saved disabled and announced
	 * whatever the reply, and the reply is returned.
	 */
	public String disable(String jmsId) throws Exception {
		boolean isTraceEnabled = logger.isTraceEnabled();
		String message = "";
		if (isTraceEnabled) {
			logger.traceString("Disabling JMS Connection - " + jmsId);
		}
		JMSConnectionAlias jmsConnectionAlias = get(jmsId);
		if (jmsConnectionAlias != null) {
			this.retrievePwd(jmsConnectionAlias);
			message = isjmsManager.disable(jmsConnectionAlias);
			jmsConnectionAlias.setEnabled(String.valueOf(Boolean.FALSE));
			String password = jmsConnectionAlias.getPassword();
			if(password != null){
				this.storePassword(getPasswordHandleKey(jmsConnectionAlias), password);
				jmsConnectionAlias.setPassword(JMSSettingsManager.MASK_PASSWORD);
			}
			
			getPersistenceHandler().saveEntity(jmsConnectionAlias.getId(), jmsConnectionAlias);
			sendUpdateNotification(jmsConnectionAlias.getId());
		} else {
			if (isTraceEnabled) {
				logger.traceString("Disabling JMS Connection   - Could not locate JMS settings  - " + jmsId);
			}
		}
		return message;

	}

	/**
	 * Returns null when no record exists for the id; every caller in this class treats null as
	 * "not found".
	 */
	public JMSConnectionAlias get(String jmsId) {
		boolean isTraceEnabled = logger.isTraceEnabled();
		if (isTraceEnabled) {
			logger.traceString("read JMS settings - " + jmsId);
		}
		JMSConnectionAlias jmsObj = getPersistenceHandler().getEntity(jmsId);
		if (jmsObj == null && isTraceEnabled) {
			logger.traceString("could not able to locate the JMS settings - " + jmsId);
		}
		return jmsObj;
	}

	public List<JMSConnectionAlias> getAll() {
		logger.traceString("read all available JMS settings");
		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
	}
	
	/**
	 * Swaps the mask for the stored password in place. A null or any other value is left alone, so
	 * a newly typed password passes through.
	 */
	private void retrievePwd(JMSConnectionAlias conn) {
		if(conn.getPassword() != null && conn.getPassword().equalsIgnoreCase(MASK_PASSWORD)) {
			conn.setPassword(this.retrievPassword(getPasswordHandleKey(conn)));
		}
	}

	private void storePassword(String key, String password) {
		if(password != null && !JMSSettingsManager.MASK_PASSWORD.equals(password)) {
			try{
				this.passMan.storePassword(PWD_HANDLE + key, password);
            } catch(Exception e){
				// Storage failures are logged and rethrown, so the caller does not save the masked entity.
				LOG_RES.logger().error("0005.0036", e.getMessage());
				throw new IllegalStateException("Could not store JMS password", e);
            }
		}
	}
	
	private String retrievPassword(String key) {
            try{
			return this.passMan.retrievePassword(PWD_HANDLE + key);
            } catch(Exception e){
                LOG_RES.logger().error("0005.0036", e.getMessage());
		// On failure the caller gets an exception instead of a null password.
		throw new IllegalStateException("Could not retrieve JMS password", e);
            }
	}
	
	/**
	 * The key is the id followed by the user with no separator, e.g. id "orders" and user "admin"
	 * give "ordersadmin"; a null user becomes "null" by Java string concatenation.
	 */
	private String getPasswordHandleKey(JMSConnectionAlias jmsSettings) {
		return jmsSettings.getId()+ jmsSettings.getUser();
	}




	/**
	 * Runs the base handling first, then sets IS state for the user carried in the notification.
	 * It then reads the saved record, restores its password and creates the alias on the IS side.
	 * Any exception is logged and swallowed, so the notification call itself does not fail.
	 */
	@Override
	public void notifyCreate(NotifyData notifyData) {

		super.notifyCreate(notifyData);
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.traceString("JMSSettingsNotificationSender notifyCreate: cache for id: " + id);
		}
		try {
			isUtilities.initISState((String)notifyData.getProperty(IS_CURRENT_USER));
			JMSConnectionAlias jmsObj = this.get(id);
			if (jmsObj != null) {
				this.retrievePwd(jmsObj);
				isjmsManager.create(jmsObj);
			}
		} catch (Exception e) {
			logger.errorString(e.getMessage());
		}
	}

	/**
	 * After the IS update, the saved enabled flag decides between enable and disable.
	 * Boolean.parseBoolean treats anything but "true" in any case, including null, as false;
	 * exceptions are logged, not rethrown.
	 */
	@Override
	public void notifyUpdate(NotifyData notifyData) {

		super.notifyUpdate(notifyData);
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.traceString("JMSSettingsNotificationSender notifyUpdate: cache for id: " + id);
		}
		try {
			isUtilities.initISState((String)notifyData.getProperty(IS_CURRENT_USER));
			JMSConnectionAlias jmsObj = this.get(id);
			if (jmsObj != null) {
				this.retrievePwd(jmsObj);
				isjmsManager.update(jmsObj);

				if (Boolean.parseBoolean(jmsObj.getEnabled())) {
					isjmsManager.enable(jmsObj);
				} else {
					isjmsManager.disable(jmsObj);
				}
			}
		} catch (Exception e) {
			logger.errorString(e.getMessage());
		}
	}

	/**
	 * The record is read and removed from the IS side before super.notifyDelete runs. Its password
	 * is passed as saved, without resolving the mask.
	 */
	@Override
	public void notifyDelete(NotifyData notifyData) {
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.traceString("JMSSettingsNotificationSender notifyDelete: cache for id: " + id);
		}
		try {
			isUtilities.initISState((String)notifyData.getProperty(IS_CURRENT_USER));
			JMSConnectionAlias jmsObj = this.get(id);
			if (jmsObj != null) {
				isjmsManager.delete(jmsObj);
			}
		} catch (Exception e) {
			logger.errorString(e.getMessage());
		}
		super.notifyDelete(notifyData);
	}




	/**
	 * Deletes in list order; an exception from one delete stops the loop and leaves the remaining
	 * ids untouched.
	 */
	@Override
	public void deleteEntities(List<String> ids) throws Exception {
		for (String id : ids) {
			this.delete(id);
		}
		
	}

}
