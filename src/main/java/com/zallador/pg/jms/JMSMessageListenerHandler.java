/*
 * Keeps a JMS consumer on one API's configured queue or topic and attaches a JMSMessageListener to
 * it until told to stop. The API id, message id, configuration, connection alias and selector
 * setters must be called before run, which copies most of them into the listener. run gets a
 * connection and session, opens the consumer, then loops while the running flag is true,
 * re-registering the listener on the common pool on each pass. setListenerRunningState(false) from
 * another thread ends the loop, and the session and consumer are then closed.
 */
package com.zallador.pg.jms;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.routing.EnableJmsOrAmqpMediator;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;

import java.util.concurrent.CompletableFuture;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

public class JMSMessageListenerHandler implements Runnable{

	private String apiId;
	private String messageId;
	/**
	 * Written by run and by the asynchronous registration tasks, which replace it when the
	 * provider reports it closed. Volatile so that each thread sees the latest consumer.
	 */
	private volatile MessageConsumer messageConsumer;
	private EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration enableJmsOrAmqpConfiguration;
	/**
	 * Starts true. The loop reads it once per pass, so a stop takes effect only after the current
	 * pass, including its two-second pause.
	 */
	private volatile boolean listenerRunningState = true;
	private String connectionAlias = null;
	private String selector;

	/**
	 * The connection and session run is using. Both are reassigned inside the loop and read by the
	 * registration tasks.
	 */
	private ConnectionAlias con;
	private Session session;

	/**
	 * Keys of the property map that JMSMessageListener passes to the mediator. CONTENT_TYPE uses
	 * the HTTP header name.
	 */
	public static final String API_ID = "API_ID";

	public static final String MESSAGE_ID = "MESSAGE_ID";

	public static final String RESOURCE_ID = "RESOURCE_ID";

	public static final String CONTENT_TYPE = "Content-Type";

	public static final String METHOD_TYPE = "METHOD_TYPE";

	public static final String CONNECTION_ALIAS = "CONNECTION_ALIAS";

	public static final String QUEUE = "queue";

	public static final String TOPIC = "topic";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(JMSMessageListenerHandler.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);

	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * Opens the consumer on the session's queue or topic; any source type but "queue", in any
	 * case, is treated as a topic. As in JMS, a null selector means every message is delivered.
	 */
	private Destination createConsumer(String sourceType) throws JMSException {
		String sourceName = getEnableJmsOrAmqpConfiguration().getSourceName();
		Destination destination = QUEUE.equalsIgnoreCase(sourceType) ? session.createQueue(sourceName)
				: session.createTopic(sourceName);
		// Storing the consumer in the field is what lets the loop skip recreating it and lets the
		// tasks attach the listener to it.
		this.messageConsumer = session.createConsumer(destination, getSelector());
		return destination;
	}

	public String getApiId() {
		return apiId;
	}

	@Override
	public void run() {
						// One listener is created per run and reused for every registration in the
						// loop.
						JMSMessageListener listner = new JMSMessageListener();
						listner.setApiId(getApiId());
						listner.setMessageId(getMessageId());
						listner.setEnableJmsOrAmqpConfiguration(getEnableJmsOrAmqpConfiguration());
						listner.setConnectionAlias(getConnectionAlias());
						int attempts = 0;
						// up to three attempts to obtain a connection and session
						do {
							try {
								// The counter goes up before the call, so an attempt that throws
								// still uses a try. For example, two failures and then a success
								// end with attempts at 3, while three failures leave session null.
								attempts++;
								con = JMSConnectionHandler.getInstance()
										.getConnection(getConnectionAlias());
								session = JMSConnectionHandler.getInstance().getSession(
										con, "DEFAULT_CONSUMER_ASSET",
										Session.AUTO_ACKNOWLEDGE);
							} catch (Exception e) {
								logger.errorString("JMSMessageListenerHandler::Exception while Instantiating connection,session objects \n"
										+e.getMessage());
							}
						} while (session == null && attempts < 3);
							String sourceType = getEnableJmsOrAmqpConfiguration().getSourceType();
							Destination destination = null;
							try {
								// With no session this call fails, the failure is logged, and the
								// consumer stays null for the loop to create later.
								destination = createConsumer(sourceType);
							} catch (Exception e) {
								logger.errorString("JMSMessageListener::Error while Instantiating the consumer"+e.getMessage());
							}

								while (isListenerRunningState()) {

								try {
									logger.traceString(Thread.currentThread().getName());
									if (con != null && con.isConnected()) {
										// A session is fetched again on every pass. The consumer
										// from an earlier pass is kept unless it is null.
										session = JMSConnectionHandler.getInstance().getSession(
												con, "DEFAULT_CONSUMER_ASSET",
												Session.AUTO_ACKNOWLEDGE);
										if (session != null) {
											// A consumer that could not be created before the loop is created here.
											if (this.messageConsumer == null) {
												destination = createConsumer(sourceType);
											}
											final Destination consumed = destination;
											// The task is not joined, so run moves on to the sleep
											// while registration runs on the common pool. Each
											// pass calls setMessageListener again with the same
											// listener.
											CompletableFuture.supplyAsync( () -> {
												// The queue and topic branches take the same steps
												// and differ only in their log text.
												if (QUEUE.equalsIgnoreCase(sourceType)) {
												try {
													JMSSubsystem.getInstance().getRuntimeConfiguration()
													.startConnectionAlias(con);
													this.messageConsumer.setMessageListener(listner);
												} catch (Exception exception) {
													logger.errorString("Error while consuming the message:"+exception.getMessage());
													// Only a closed-consumer error leads to a new
													// consumer on the current session, for the same
													// destination and selector. Other errors are only
													// logged, and the next pass retries.
													if (exception.getMessage().contains("The MessageConsumer was closed")) {

														try {
															this.messageConsumer = session.createConsumer(consumed, getSelector());
														} catch (JMSException e1) {
															// Nothing to do
														}
													}
												}


											} else {
												try {
													JMSSubsystem.getInstance().getRuntimeConfiguration()
													.startConnectionAlias(con);
													this.messageConsumer.setMessageListener(listner);
												} catch (Exception exception) {
													logger.errorString("JMSMessageListener::Error in the subscriber:"+exception.getMessage());
													if (exception.getMessage().contains("The MessageConsumer was closed")) {

														try {
															this.messageConsumer = session.createConsumer(consumed, getSelector());
														} catch (JMSException e1) {
															// Nothing to do
														}
													}
												}
											}

										return true;
											 });
											 try {
													// Paces passes at about two seconds each. An
													// interrupt only cuts the pause short.
													Thread.sleep(2000);
												} catch (InterruptedException e) {
													// Nothing to do
												}
										}
									} else {
										// When the connection is missing or down, the alias is
										// looked up again and the loop repeats without pausing.
										con = JMSConnectionHandler.getInstance()
												.getConnection(getConnectionAlias());
									}

								} catch (Exception e) {
									logger.errorString("JMSMessageListener::Exception:"+e.getMessage());
								}
							}
								// Reached only once the running flag is false. Failures while
								// closing are ignored.
								if (session != null) {
									try {
										session.close();
									} catch (JMSException e) {
										// Nothing to do
									}
								}
								if (this.messageConsumer != null) {
									try {
										this.messageConsumer.close();
									} catch (JMSException e) {
										// Nothing to do
									}
								}
								}







	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public boolean isListenerRunningState() {
		return listenerRunningState;
	}

	public void setListenerRunningState(boolean listenerRunningState) {
		this.listenerRunningState = listenerRunningState;
	}


	public MessageConsumer getMessageConsumer() {
		return messageConsumer;
	}


	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getConnectionAlias() {
		return connectionAlias;
	}

	public void setConnectionAlias(String connectionAlias) {
		this.connectionAlias = connectionAlias;
	}

	/**
	 * Replaces the consumer the loop uses. Setting null makes the next pass create a new one.
	 */
	public void setMessageConsumer(MessageConsumer messageConsumer) {
		this.messageConsumer = messageConsumer;
	}

	public EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration getEnableJmsOrAmqpConfiguration() {
		return enableJmsOrAmqpConfiguration;
	}

	public void setEnableJmsOrAmqpConfiguration(
			EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration enableJmsOrAmqpConfiguration) {
		this.enableJmsOrAmqpConfiguration = enableJmsOrAmqpConfiguration;
	}

}
