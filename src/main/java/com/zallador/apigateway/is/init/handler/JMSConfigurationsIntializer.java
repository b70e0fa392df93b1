/*
 * Reconciles JMS-related configuration at startup between the gateway's persisted store (the
 * managers' getAll and persistence handlers) and the integration server runtime (the IS*
 * managers). JNDI aliases, JMS connection aliases and web service endpoint aliases follow one
 * pattern. If the store is empty, it is seeded from the server. Otherwise each stored entry is
 * pushed to the server: it is updated when an entry with that name exists and created when not.
 * Stored triggers are then pushed with update only. The steps run in a fixed order after a short
 * pause.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.jms.JMSConnectionAlias;
import com.zallador.apigateway.api.model.jms.JMSConsumerAlias;
import com.zallador.apigateway.api.model.jms.JMSProviderAlias;
import com.zallador.apigateway.api.model.jms.JMSTrigger;
import com.zallador.apigateway.api.model.jms.JNDIProviderAlias;
import com.zallador.apigateway.api.model.jms.WebserviceEndpointAlias;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.jms.ISJMSConsumerManager;
import com.zallador.apigateway.core.jms.ISJMSManager;
import com.zallador.apigateway.core.jms.ISJMSProviderManager;
import com.zallador.apigateway.core.jms.ISJMSTriggerManager;
import com.zallador.apigateway.core.jms.ISJNDIManager;
import com.zallador.apigateway.core.manager.JMSSettingsManager;
import com.zallador.apigateway.core.manager.JMSTriggerManager;
import com.zallador.apigateway.core.manager.JMSWebserviceEndpointManager;
import com.zallador.apigateway.core.manager.JNDISettingsManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.List;

public class JMSConfigurationsIntializer implements Initializer {

	private final static PGLoggingResources LOG_RES = new PGLoggingResources(JMSConfigurationsIntializer.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);

	private static final String JMSCONFIGURATIONS_INTIALIZER = "JMSConfigurationsIntializer:: ";

	private static final String IN_KEY = "0005.0040";

	private static final String PROVIDER = "PROVIDER";
	
	/**
	 * Each manager is looked up once, when the class is initialized, and is shared by all
	 * instances.
	 */
	private static JNDISettingsManager jndiSettingsManager = (JNDISettingsManager) BeanConfigUtil.getInstance()
			.getBean("jndiSettingsManager");

	private static JMSSettingsManager jmsSettingsManager = (JMSSettingsManager) BeanConfigUtil.getInstance()
			.getBean("jmsSettingsManager");

	private static JMSWebserviceEndpointManager jmsWebserviceEndpointManager = (JMSWebserviceEndpointManager) BeanConfigUtil
			.getInstance().getBean("jmsWebserviceEndpointManager");

	private static JMSTriggerManager jmsTriggerManager = (JMSTriggerManager) BeanConfigUtil.getInstance().getBean("jmsTriggerManager");

	@Override
	public void initialize() {
		try {
			// An exception thrown by any sync step skips all later steps. Per-item failures inside
			// the seeding loops are logged and the loop goes on.
			sleep();
			syncJNDI();
			syncJMS();
			syncWebserviceEndpointAlias();
			syncJMSTriggers();
		} catch (Exception e) {
			LOG_RES.logger().error(IN_KEY, new Object[] { JMSCONFIGURATIONS_INTIALIZER + e.getMessage() },
					e.getCause());
		}
	}

	/**
	 * Waits two seconds. If the wait is interrupted, the interruption is only traced and the sync
	 * still runs.
	 */
	private void sleep() {
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
			LOG_RES.logger().traceString("Thread sleep interrupted");
		}
	}

	private void syncJNDI() throws Exception {
		List<JNDIProviderAlias> jndiProviderAliases = jndiSettingsManager.getAll();
		ISJNDIManager isjndiManager = jndiSettingsManager.getIsJNDIManager();
		List<JNDIProviderAlias> isJNDIProviderAliases = isjndiManager.getAll();
		// Seeding branch. It runs only when the store holds no JNDI aliases, and copies every
		// server alias into the store.
		if (jndiProviderAliases.isEmpty()) {
			isJNDIProviderAliases.stream().forEach(jndi -> {
				try {
					// The id is set to the alias name, so the stored entity's id matches the key
					// it is saved under.
					jndi.setId(jndi.getJndiAliasName());
					jndiSettingsManager.getPersistenceHandler().saveEntity(jndi.getJndiAliasName(), jndi);
				} catch (Exception e) {
					LOG_RES.logger().error(IN_KEY, new Object[] { JMSCONFIGURATIONS_INTIALIZER + e.getMessage() },
							e.getCause());
				}
			});
		} else {
			for (JNDIProviderAlias jndiProviderAlias : jndiProviderAliases) {
				// Existence on the server is checked by alias name. Stored aliases missing from
				// the server are created there, and server-only aliases are left untouched.
				if (isjndiManager.get(jndiProviderAlias.getJndiAliasName()) != null) {
					isjndiManager.update(jndiProviderAlias, "false");
				} else {
					isjndiManager.create(jndiProviderAlias);
				}
			}
		}
	}

	private void syncJMS() throws Exception {
		List<JMSConnectionAlias> jmsConnectionAliases = jmsSettingsManager.getAll();
		ISJMSManager isjmsManager = jmsSettingsManager.getIsjmsManager();
		List<JMSConnectionAlias> isJMSConnectionAliases = isjmsManager.getAll();
		// Same seed-or-push pattern as JNDI, keyed by the connection alias name.
		if (jmsConnectionAliases.isEmpty()) {
			isJMSConnectionAliases.stream().forEach(isJMS -> {
				try {
					isJMS.setId(isJMS.getAliasName());
					jmsSettingsManager.getPersistenceHandler().saveEntity(isJMS.getAliasName(), isJMS);
				} catch (Exception e) {
					LOG_RES.logger().error(IN_KEY, new Object[] { JMSCONFIGURATIONS_INTIALIZER + e.getMessage() },
							e.getCause());
				}
			});
		} else {
			for (JMSConnectionAlias jmsConnectionAlias : jmsConnectionAliases) {
				if (isjmsManager.get(jmsConnectionAlias.getAliasName()) != null) {
					isjmsManager.update(jmsConnectionAlias);
				} else {
					isjmsManager.create(jmsConnectionAlias);
				}
			}
		}
	}

	private void syncWebserviceEndpointAlias() throws Exception {
		List<WebserviceEndpointAlias> webserviceEndpointAliases = jmsWebserviceEndpointManager.getAll();
		ISJMSProviderManager isjmsProviderManager = jmsWebserviceEndpointManager.getIsjmsProviderManager();
		ISJMSConsumerManager isjmsConsumerManager = jmsWebserviceEndpointManager.getIsjmsConsumerManager();
		List<JMSProviderAlias> isJMSProviderAliases = isjmsProviderManager.getAll();
		List<JMSConsumerAlias> isJMSConsumerAliases = isjmsConsumerManager.getAll();

		// Seeding branch. Provider and consumer aliases from the server are both saved into the
		// single endpoint store.
		if (webserviceEndpointAliases.isEmpty()) {
			isJMSProviderAliases.stream().forEach(isJMSProviderAlias -> {
				createWebservieEndpointAlias(isJMSProviderAlias);
				try {
					// For each provider, the trigger named "wm.namespace.ws:wseTrigger_" plus the
					// alias is also copied into the trigger store. If this fails, it is logged and
					// the alias is still saved.
					JMSTrigger jmsTrigger = jmsTriggerManager.getIsjmsTriggerManager()
							.get("wm.namespace.ws:wseTrigger_" + isJMSProviderAlias.getAlias());
					jmsTrigger.setId(jmsTrigger.getTriggerName());
					jmsTriggerManager.getPersistenceHandler().saveEntity(jmsTrigger.getTriggerName(), jmsTrigger);
				} catch (Exception e) {
					LOG_RES.logger().error(IN_KEY, new Object[] { JMSCONFIGURATIONS_INTIALIZER + e.getMessage() },
							e.getCause());
				}
			});
			isJMSConsumerAliases.stream().forEach(isJMSConsumerAlias -> {
				createWebservieEndpointAlias(isJMSConsumerAlias);
			});
		} else {
			for (WebserviceEndpointAlias webserviceEndpointAlias : webserviceEndpointAliases) {
				// The type decides the branch: "PROVIDER" in any case goes to the provider
				// manager, and every other value is cast to JMSConsumerAlias.
				if (webserviceEndpointAlias.getAliasType().equalsIgnoreCase(PROVIDER)) {
					if (isjmsProviderManager.get(webserviceEndpointAlias.getAlias()) != null) {
						isjmsProviderManager.update((JMSProviderAlias) webserviceEndpointAlias);
					} else {
						isjmsProviderManager.create((JMSProviderAlias) webserviceEndpointAlias);
					}
				} else {
					if (isjmsConsumerManager.get(webserviceEndpointAlias.getAlias()) != null) {
						isjmsConsumerManager.update((JMSConsumerAlias) webserviceEndpointAlias);
					} else {
						isjmsConsumerManager.create((JMSConsumerAlias) webserviceEndpointAlias);
					}
				}
			}
		}
	}

	/**
	 * Saves the alias keyed by its alias name, with the id set to match. Failures are logged and
	 * not rethrown, so the caller's loop continues.
	 */
	private void createWebservieEndpointAlias(WebserviceEndpointAlias webserviceEndpointAlias) {
		try {
			webserviceEndpointAlias.setId(webserviceEndpointAlias.getAlias());
			jmsWebserviceEndpointManager.getPersistenceHandler().saveEntity(webserviceEndpointAlias.getAlias(),
					webserviceEndpointAlias);
		} catch (Exception e) {
			LOG_RES.logger().error(IN_KEY, new Object[] { JMSCONFIGURATIONS_INTIALIZER + e.getMessage() },
					e.getCause());
		}
	}
	
	/**
	 * Only update is called, so triggers in the store are not created on the server here, and the
	 * trigger store is seeded only through provider aliases above.
	 */
	private void syncJMSTriggers() throws Exception{
	    List<JMSTrigger> jmsTriggerList = jmsTriggerManager.getAll();
	    ISJMSTriggerManager isjmsTriggerManager = jmsTriggerManager.getIsjmsTriggerManager();
	    for(JMSTrigger trigger : jmsTriggerList) {
	        isjmsTriggerManager.update(trigger);
	    }
	}
}
