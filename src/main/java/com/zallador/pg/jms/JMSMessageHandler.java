package com.zallador.pg.jms;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

/**
 * This class handle outbound JMS/AMQP functionality
 */
public final class JMSMessageHandler {

	/**
	 * Single shared instance; the constructor is private, so getInstance always returns this one.
	 */
	public static final JMSMessageHandler _instance = new JMSMessageHandler();


	private static final PGLoggingResources LOG_RES = new PGLoggingResources(JMSMessageHandler.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
	private static final PGLogger logger = LOG_RES.logger();

	private JMSMessageHandler() {
		// Nothing to do
	}

	public static JMSMessageHandler getInstance() {
		return _instance;
	}

	/**
	 * This method send the JMS/AMQP message onto the Broker.
	 * JMS/AMQP Message sending is async operation.
	 *
	 * @return false if the send could not be started, true otherwise
	 */
	public boolean sendMessage(final Message jmsMessage,
	        String connectionAliasRef,final Destination destination,
	        final int deliveryMode,
	        final int priority, long timeToLive) {

		// Returns true whenever nothing throws here, even if the alias is missing, disconnected or
		// yields no session and nothing is sent. The send runs later on the common pool and never
		// affects the result.
		try {

			ConnectionAlias connectionAlias = JMSConnectionHandler.getInstance()
					.getConnection(connectionAliasRef);
			if (connectionAlias != null && connectionAlias.isConnected()) {
				final Session session = JMSConnectionHandler.getInstance().getSession(
						connectionAlias, "DEFAULT_PRODUCER_ASSET",
						Session.AUTO_ACKNOWLEDGE);
				// sending the message to the JMS Broker
				if (session != null) {
					// JMS Subsystem
					JMSSubsystem.getInstance().getRuntimeConfiguration()
					.startConnectionAlias(connectionAlias);
					MessageProducer messageProducer = null;
					try {
					// A destination that is not a Queue is cast to Topic; one that is neither
					// throws and yields false.
					if (destination instanceof Queue) {
						// Resolved by name on this session, so the passed destination only has to
						// supply a name.
						Queue queue = session.createQueue(((Queue)destination).getQueueName());
						session.createProducer(queue);
						messageProducer = session.createProducer(queue);
					} else {
						Topic topic = session.createTopic(((Topic)destination).getTopicName());
						session.createProducer(topic);
						messageProducer = session.createProducer(topic);
					}
					} catch (JMSException | RuntimeException e) {
						try {
							session.close();
						} catch (JMSException e2) {
							// Nothing to do
						}
						throw e;
					}
					final MessageProducer producer = messageProducer;
					// The future is not kept. The session is closed after the send whether it
					// succeeds or fails.
					CompletableFuture.supplyAsync( () -> {
						try {
							producer.send(jmsMessage, deliveryMode,
									priority, timeToLive);
						} catch (JMSException e1) {
							logger.errorString("JMSMessageHandler:: Exception while sending the JMS message"+e1.getMessage());
						} finally {
							if (session != null) {
								try {
									session.close();
								} catch (JMSException e1) {
									// Nothing to do
								}
							}
						}
						return true;
					});

				} else {
					logger.errorString("Exception while trying to get the session object using connection alias:: "
							+ connectionAlias.getName());
				}
			} else {
				logger.errorString("Exception while trying to get the connection object using connection alias name::"
						+ connectionAlias);
			}
			return true;
		} catch (Exception e) {
			logger.errorString("JMSMessageHandler:: Exception while sending the JMS message"+e.getMessage());
			return false;
		}
	}

	/**
	 * This method will listen (await for specified time) & consume a JMS/AMQP
	 * message
	 * @return Consumed JMS message instance.
	 */
	public Message consumeMessage (String connectionAliasRef,Destination destination, long timeOut) {

		// Returns null when the alias is missing or disconnected, no session is obtained, nothing
		// arrives in time, or anything throws.
		try {

			ConnectionAlias connectionAlias = JMSConnectionHandler.getInstance()
					.getConnection(connectionAliasRef);
			if (connectionAlias != null && connectionAlias.isConnected()) {
				Session session = JMSConnectionHandler.getInstance().getSession(
						connectionAlias, "DEFAULT_CONSUMER_ASSET",
						Session.AUTO_ACKNOWLEDGE);
				// receiving the message from the JMS Broker
				if (session != null) {
					try {
						JMSSubsystem.getInstance().getRuntimeConfiguration()
								.startConnectionAlias(connectionAlias);
						MessageConsumer messageConsumer = null;
						if (destination instanceof Queue) {
							Queue queue = session.createQueue(((Queue)destination).getQueueName());
							messageConsumer = session.createConsumer(queue);
						} else {
							Topic topic =  session.createTopic(((Topic)destination).getTopicName());
							messageConsumer = session.createConsumer(topic);
						}

						// In JMS a timeout of 0 blocks until a message arrives; otherwise null
						// comes back after timeOut milliseconds.
						Message message =  messageConsumer.receive(timeOut);
						return message;
					} finally {
						if (session != null) {
							session.close();
						}
					}

				} else {
					logger.errorString("Exception while trying to get the session object using connection alias:: "
							+ connectionAlias.getName());
				}
			} else {
				logger.errorString("Exception while trying to get the connection object using connection alias name::"
						+ connectionAlias);
			}
		} catch (Exception e) {
			logger.errorString("JMSMessageHandler:: Exception while consuming the JMS message"+e.getMessage());
		}
		return null;
	}

	/**
	 * This method handle all outbound JMS/AMQP functionality for API Gateway.
	 * @return the response message, or a message carrying only a status code
	 */
	public Message gatewayJMSOutboundSender(Message message) {
		// A message that is not a TextMessage throws ClassCastException to the caller, since only
		// JMSException is caught below.
		TextMessage msg = (TextMessage) message;

		if (msg != null) {
			try {
				// JMS Replyto..not null (InOnly, InOutOnly)
				Destination replyTo = msg.getJMSReplyTo();

				// get the JMS specific properties/attributes from message
				String serializedString = (String) msg.getObjectProperty("gatewayProps");
				// timeToWait must parse as a long, and deliveryMode and destinationType must be
				// present; otherwise an unchecked exception leaves this method.
				Map<String, Object> jmsProperties = stringToMap(serializedString);

				//TimeToWait option has the detail on how long a server should wait for a response message before timing out and returning an error
				long timeToWait = Long.parseLong((String)jmsProperties.get("timeToWait"));

				// The message carries its expiry as a point in time (0: none); the send takes the time left.
				long timeToLive = msg.getJMSExpiration() == 0 ? 0 : Math.max(1, msg.getJMSExpiration() - System.currentTimeMillis());

				String connectionAlias = (String)jmsProperties.get("connectionAlias");
				String deliveryModeMsg = (String)jmsProperties.get("deliveryMode");
				int deliveryMode;

				// JMS Message delivery mode
				if (deliveryModeMsg.equalsIgnoreCase("NON_PERSISTENT"))
				{
					deliveryMode = DeliveryMode.NON_PERSISTENT;
				} else
				{
					// Any value but NON_PERSISTENT, in any case, is sent persistent.
					deliveryMode = DeliveryMode.PERSISTENT;
				}
				// Destination Type is Queue or TOPIC
				String destinationType = (String)jmsProperties.get("destinationType");
				String destinationName = (String)jmsProperties.get("destinationName");
				Destination destination;
				// Any type but QUEUE, in any case, means a topic.
				if (destinationType.equalsIgnoreCase("QUEUE")) {
				destination= new Queue() {
							@Override
							public String getQueueName() throws JMSException {
								return destinationName;
							}
						};
				} else {
					destination = new Topic(){
						@Override
						public String getTopicName() throws JMSException {
							return destinationName;
						}
					};
				}
				// flush the JMS specific/attributes properties its time to send message to backend
				msg.setObjectProperty("gatewayProps", "");
				// Lets send the JMS message to backend
				if(sendMessage(msg, connectionAlias, destination, deliveryMode, Message.DEFAULT_PRIORITY, timeToLive )) {

					// A reply is awaited only when JMSReplyTo is set. Status-only results are 504
					// for no reply within timeToWait, 204 when none is expected, and 500 when the
					// send could not start.
					if (replyTo != null)
					{
						// We will wait the response from backend for the given timeToWait
						Message responseMessage = consumeMessage(
								connectionAlias, replyTo, timeToWait);
						if (responseMessage != null) {
							return responseMessage;
						} else {
							return createEmptyJMSMessage (504, connectionAlias);
						}
					}else {
						return createEmptyJMSMessage (204, connectionAlias);
					}
				} else {
					return createEmptyJMSMessage (500, connectionAlias);
				}
			} catch (JMSException e) {
				logger.errorString("JMSMessageHandler::gatewayJMSOutboundSender: Exception in the APIGateway JMS/AMQP outbound"+e.getMessage());
			}
		} else {
			logger.warnString("JMSMessageHandler::gatewayJMSOutboundSender: JMS Message is null");
		}
		return null;
	}

	/**
	 * Builds an empty TextMessage whose statusCode int property carries the outcome. Returns null
	 * when there is no connected alias, no session, or creation fails, and JMSSender reads that as
	 * 504.
	 */
	private Message createEmptyJMSMessage(int statusCode, String connectionAlias) {
		ConnectionAlias connectionAliasRef = JMSConnectionHandler.getInstance()
				.getConnection(connectionAlias);
		Message message = null;

		if (connectionAliasRef != null && connectionAliasRef.isConnected()) {
			Session session = JMSConnectionHandler.getInstance().getSession(
					connectionAliasRef, "DEFAULT_CONSUMER_ASSET",
					Session.AUTO_ACKNOWLEDGE);
			// creating a status-only message
			if (session != null) {
				try {
					message = session.createTextMessage();
					message.setIntProperty("statusCode", statusCode);
				} catch (JMSException e) {
					logger.errorString(e.getMessage());
				} finally {
					try {
						session.close();
					} catch (JMSException e) {
						// Nothing to do
					}
				}
			} else {
				logger.errorString("Exception while trying to get the session object using connection alias:: "
						+ connectionAliasRef.getName());
			}
		} else {
			logger.errorString("Exception while trying to get the connection object using connection alias name::"
					+ connectionAlias);
		}

		return message;
	}

	/**
	 * Parses "{a=1, b=2}". Splitting on runs of braces, '=', ',' and spaces gives ["", "a", "1",
	 * "b", "2"], so pairs start at index 1 and an unpaired last token is dropped. Keys or values
	 * holding these characters shift every later pair.
	 */
	public static Map<String, Object> stringToMap(String serializedMap) {
		Map<String, Object> data = new HashMap<>();
		Pattern p = Pattern.compile("[\\{\\}\\=\\, ]++");
		String[] split = p.split(serializedMap);
		for (int i = 1; i+2 <= split.length; i+=2) {
			data.put(split[i], split[i+1]);
		}
		return data;
}
}
