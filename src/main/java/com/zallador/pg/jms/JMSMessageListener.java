/*
 * Receives messages that the JMS provider pushes for one API and hands each one, together with its
 * routing metadata, to the MediatorHttpHandler bean. The metadata comes from fields inherited from
 * JMSMessageListenerHandler, which that handler's run sets before it registers this listener.
 */
package com.zallador.pg.jms;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import javax.jms.Message;
import javax.jms.MessageListener;

public class JMSMessageListener extends JMSMessageListenerHandler implements MessageListener {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(JMSMessageListenerHandler.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);

	private static final PGLogger logger = LOG_RES.logger();



	@Override
	public void onMessage(Message message) {

						// Processing runs on the common pool and onMessage waits for it, so
						// failures are logged and then reach the JMS provider.
						CompletableFuture.supplyAsync( () -> {
											try {
												// The keys are the handler's constants. Resource,
												// method and content type come from the API's
												// JMS/AMQP configuration, so that configuration must
												// be set before the first message arrives.
												HashMap<String, String> properties = new HashMap<>();
												properties.put(API_ID, getApiId());
												properties.put(MESSAGE_ID, getMessageId());
												properties.put(RESOURCE_ID, getEnableJmsOrAmqpConfiguration().getResource());
												properties.put(METHOD_TYPE, getEnableJmsOrAmqpConfiguration().getMethodType());
												properties.put(CONTENT_TYPE, getEnableJmsOrAmqpConfiguration().getContentType());
												properties.put(CONNECTION_ALIAS, getConnectionAlias());
												// The bean is looked up on every message and must
												// implement IMediatorHttpHandler. Otherwise the cast
												// fails and the message takes the error path below.
												IMediatorHttpHandler mediatorHttpHandler = (IMediatorHttpHandler)BeanConfigUtil.getInstance()
														.getBean("MediatorHttpHandler");
												mediatorHttpHandler.process(message, properties);
											} catch (Exception mediatorException) {
												logger.errorString("Errror while listening the message"+mediatorException.getMessage());
												throw new RuntimeException(mediatorException);
											}
										// The returned true is not used. join only waits for the
										// work and surfaces its exception.
										return true;

						}).join();

	}


}
