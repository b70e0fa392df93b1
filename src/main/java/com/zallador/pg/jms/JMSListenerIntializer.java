package com.zallador.pg.jms;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.routing.EnableJmsOrAmqpMediator;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Session;

/**
 * Creates and keeps track of JMS message listeners, one per id. Creating a
 * listener for an id first stops any listener already registered for it.
 *
 */
public final class JMSListenerIntializer {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			JMSListenerIntializer.class,
			ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
	private static final PGLogger logger = LOG_RES.logger();

	public static final JMSListenerIntializer _instance = new JMSListenerIntializer();
	/**
	 * Holds at most one listener per id; a newer listener replaces an older one.
	 */
	private Map<String, JMSMessageListenerHandler> listenersMap = new HashMap<String, JMSMessageListenerHandler>();

	private JMSListenerIntializer() {
		// DefaultConstructor
	}

	public static JMSListenerIntializer getInstance() {

		return _instance;

	}

	/***
	 * @param connectionAlias
	 * @param enableJmsOrAmqpConfiguration
	 * @param id
	 * @param selector
	 */
	@SuppressWarnings("deprecation")
	public boolean createListenerUsingSelector(ConnectionAlias connectionAlias,
			EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration enableJmsOrAmqpConfiguration, String id,
			String selector, Session session, String apiId) {

		// This method will check if already listener exists for the given id.
		// If exists, unregister the listener else do nothing
		unregisterListenerIfExists(id);
		try {

			try {

				// Start failures are ignored, so an alias that is already started does not stop
				// listener creation.
				JMSSubsystem.getInstance().getRuntimeConfiguration().startConnectionAlias(connectionAlias);

			} catch (Exception e) {
				// failures to start the connection alias are ignored
			}
			// Create the queue or topic named by the configuration
			if (enableJmsOrAmqpConfiguration.getSourceType().equalsIgnoreCase("queue")) {
				// If the queue or topic cannot be created, the catch below only logs the error,
				// and no listener is registered.
				session.createQueue(enableJmsOrAmqpConfiguration.getSourceName());
			} else {
				session.createTopic(enableJmsOrAmqpConfiguration.getSourceName());
			}
			// Register the listener for this id and start its thread
			JMSMessageListenerHandler listener;

			listener = new JMSMessageListenerHandler();
			// The listener is registered before its thread starts, so unregisterListenerIfExists
			// can reach it right away.
			listenersMap.put(id, listener);
			listener.setApiId(apiId);
			listener.setListenerRunningState(true);
			listener.setMessageId(id);
			listener.setEnableJmsOrAmqpConfiguration(enableJmsOrAmqpConfiguration);
			listener.setSelector(selector);
			listener.setConnectionAlias(connectionAlias.getName());
			new Thread(listener).start();
		}

		catch (Exception e) {
			logger.errorString(
					"JMSListenerIntializer::createListenerUsingSelector: Unable to create listener" + e.getMessage());
		}
		// Always returns true, even when creation failed; failures are only logged.
		return true;

	}

	// This method will check if already listener exists for the given id.
	// If exists, unregister the listener else do nothing
	public void unregisterListenerIfExists(String id) {
		// Clears only the running flag and drops the entry; the listener's thread is not joined
		// here.
		if (listenersMap.containsKey(id)) {
			JMSMessageListenerHandler listener = listenersMap.get(id);
			listener.setListenerRunningState(false);
			listenersMap.remove(id);
		}
	}
}
