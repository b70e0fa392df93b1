/*
 * Manages JMS trigger records keyed by trigger name, saving them through the base class
 * persistence handler and pushing changes to the IS side through ISJMSTriggerManager. update,
 * enable and disable call the IS side, save the record and send an update notification.
 * notifyUpdate replays such a change by reading the saved record and calling update, then enable
 * or disable according to its flag. create with a new name and delete touch only the saved record.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.jms.JMSTrigger;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.jms.ISJMSTriggerManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.apigateway.core.utils.ISUtilities;

import java.util.List;

public class JMSTriggerManager extends BaseManager<JMSTrigger> {
	public static final String BEAN_NAME = "jmsTriggerManager";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(JMSTriggerManager.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);

	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * Injected through the setter; update, enable, disable and notifyUpdate call it, so it must be
	 * set first.
	 */
	private ISJMSTriggerManager isjmsTriggerManager;
	
	/**
	 * Looked up from the bean registry when the manager is constructed.
	 */
	ISUtilities isUtilities = (ISUtilities) BeanConfigUtil.getInstance().getBean("isUtilities");

	public JMSTriggerManager() {
		super(NotifierType.JMS_TRIGGER_MANAGER, GatewayEntityType.JMS_TRIGGER);
	}

	public ISJMSTriggerManager getIsjmsTriggerManager() {
		return isjmsTriggerManager;
	}

	public void setIsjmsTriggerManager(ISJMSTriggerManager isjmsTriggerManager) {
		this.isjmsTriggerManager = isjmsTriggerManager;
	}

	/**
	 * An existing trigger name turns create into a full update, with the IS call and the
	 * notification. A new name is only saved, with no IS call and no notification.
	 */
	public void create(JMSTrigger trigger) throws Exception {
		logger.traceString("Creating JMS trigger");
		trigger.setId(trigger.getTriggerName());
		if (get(trigger.getId()) != null) {
			this.update(trigger);
		} else {
			getPersistenceHandler().saveEntity(trigger.getId(), trigger);
			logger.traceString("Succesfully created JMS Trigger");
		}

	}

	/**
	 * The IS update runs before saving, so if it throws, the saved record keeps its previous
	 * version and no notification is sent.
	 */
	public void update(JMSTrigger trigger) throws Exception {
		logger.traceString("Updating JMS trigger ");
		trigger.setId(trigger.getTriggerName());

		isjmsTriggerManager.update(trigger);

		getPersistenceHandler().saveEntity(trigger.getId(), trigger);
		sendUpdateNotification(trigger.getId());

	}

	/**
	 * Removes only the saved record, with no IS call and no notification; an unknown id is traced
	 * and ignored.
	 */
	public void delete(String triggerId) throws Exception {
		boolean isTraceEnabled = logger.isTraceEnabled();
		if (isTraceEnabled) {
			logger.traceString("delete JMS trigger - " + triggerId);
		}
		JMSTrigger jmsTrigger = get(triggerId);
		if (jmsTrigger != null) {
			getPersistenceHandler().deleteEntity(triggerId);
		} else {
			if (isTraceEnabled) {
				logger.traceString("delete JMS trigger   - Could not locate JMS trigger  - " + triggerId);
			}
		}

	}

	public String enable(String triggerId) throws Exception {
		boolean isTraceEnabled = logger.isTraceEnabled();
		String resMessage = "";
		if (isTraceEnabled) {
			logger.traceString("Enabling JMS trigger - " + triggerId);
		}
		JMSTrigger jmsTrigger = get(triggerId);
		if (jmsTrigger != null) {
			// The flag is set only after the IS call succeeds, so a failing call leaves the held
			// record unchanged. The returned message is passed back unchecked.
			resMessage = isjmsTriggerManager.enable(jmsTrigger);
			jmsTrigger.setEnabled(String.valueOf(Boolean.TRUE));
			getPersistenceHandler().saveEntity(jmsTrigger.getId(), jmsTrigger);
			sendUpdateNotification(jmsTrigger.getId());
		} else {
			if (isTraceEnabled) {
				logger.traceString("Enabling JMS trigger   - Could not locate JMS trigger  - " + triggerId);
			}
		}
		return resMessage;
	}

	/**
	 * Mirrors enable: the IS reply is returned unchecked, and the record is saved disabled and
	 * announced.
	 */
	public String disable(String triggerId) throws Exception {
		boolean isTraceEnabled = logger.isTraceEnabled();
		String resMessage = "";
		if (isTraceEnabled) {
			logger.traceString("Disabling JMS trigger - " + triggerId);
		}
		JMSTrigger jmsTrigger = get(triggerId);
		if (jmsTrigger != null) {
			resMessage = isjmsTriggerManager.disable(jmsTrigger);
			jmsTrigger.setEnabled(String.valueOf(Boolean.FALSE));
			getPersistenceHandler().saveEntity(jmsTrigger.getId(), jmsTrigger);
			sendUpdateNotification(jmsTrigger.getId());
		} else {
			if (isTraceEnabled) {
				logger.traceString("Disabling JMS trigger   - Could not locate JMS trigger  - " + triggerId);
			}
		}
		return resMessage;
	}

	/**
	 * Returns null when nothing is saved under the id.
	 */
	public JMSTrigger get(String jmsTriggerId) throws Exception {
		boolean isTraceEnabled = logger.isTraceEnabled();
		if (isTraceEnabled) {
			logger.traceString("read JMS trigger - " + jmsTriggerId);
		}
		JMSTrigger jmsTrigger = getPersistenceHandler().getEntity(jmsTriggerId);
		if (jmsTrigger == null && isTraceEnabled) {
			logger.traceString("could not able to locate the JMS trigger - " + jmsTriggerId);
		}
		return jmsTrigger;
	}

	public List<JMSTrigger> getAll() throws Exception {
		logger.traceString("read all available JMS Triggers");
		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
	}

	/**
	 * Sets IS state from the notification's current user property, then reads the saved record.
	 * The flag from that record picks enable or disable, and anything but "true" counts as
	 * disabled. Exceptions are logged, not rethrown.
	 */
	@Override
	public void notifyUpdate(NotifyData notifyData) {

		super.notifyUpdate(notifyData);
		String id = notifyData.getId();
		if (LOG_RES.logger().isDebugEnabled()) {
			logger.traceString("JMSTriggerNotificationSender notifyUpdate: cache for id: " + id);
		}
		
		try {
			isUtilities.initISState((String)notifyData.getProperty("is.currentUser"));

			JMSTrigger jmsTrigger = this.get(id);

			if (jmsTrigger != null) {
				isjmsTriggerManager.update(jmsTrigger);
				if (Boolean.parseBoolean(jmsTrigger.getEnabled())) {
					isjmsTriggerManager.enable(jmsTrigger);
				} else {
					isjmsTriggerManager.disable(jmsTrigger);
				}
			}

		} catch (Exception e) {
			logger.errorString(e.getMessage());
		}
	}

}
