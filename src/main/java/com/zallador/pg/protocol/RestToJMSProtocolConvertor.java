/*
 * Converts an HttpMessage into a JMS TextMessage on the configured connection alias. The body
 * becomes the text, and the AMQP properties map supplies the reply-to destination and a
 * gatewayProps summary. Each header is set as a message property, with dots, whitespace and
 * hyphens spelled out in its name. The connection alias must be set before convert. Null is
 * returned when the alias is unknown or JMS fails.
 */
package com.zallador.pg.protocol;

import com.zallador.apigateway.api.model.protocol.HttpMessage;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

public class RestToJMSProtocolConvertor implements IProtocolConvertor<HttpMessage, Message> {

	private static LogUtils log = new LogUtils(RestToJMSProtocolConvertor.class, ILoggerProvider.LoggingFacility.ROUTING);
	private static final PGLogger logger = log.getLogger();
	private String connectionAlias;
	private Map<String,Object> amqpProperties = new HashMap<>();


	@Override
	public Message convert(HttpMessage source) {
		Message message = createJMSMessage(source.getBody());
		
		if (message != null) {
			source.getHeaders().forEach((key, value) -> {
				try {
					// Dots are replaced first, then whitespace, then hyphens, so "X-Trace.Id"
					// becomes "X_HYPHEN_Trace_DOT_Id". A header that setObjectProperty still
					// rejects is dropped without logging.
					String allowedKey = key.replaceAll("\\.", "_DOT_")
							.replaceAll("\\s", "_SPACE_")
							.replaceAll("\\-", "_HYPHEN_");
					message.setObjectProperty(allowedKey, value);
				}catch(JMSException e) {
					//headers that are not accepted as JMS properties are skipped
				}
			});
		}
		return message;
	}
	

	private Message createJMSMessage(String text) {
		RuntimeConfiguration runtimeConfiguration = JMSSubsystem.getInstance().getRuntimeConfiguration();
		boolean is_jms_connection = runtimeConfiguration.doesConnectionAliasExist(getConnectionAlias());

		if (is_jms_connection) {
			try {

				ConnectionAlias connectionAlias = runtimeConfiguration.getConnectionAlias(getConnectionAlias());
				Session session = connectionAlias.createSession("DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
				TextMessage textMessage = session.createTextMessage(text);

				if (textMessage != null) {
					String replyToName = (String) getAmqpProperties().get("replyToName");
					if (replyToName != null) {
						// A replyToType equal to QUEUE, ignoring case, gives a queue; any other
						// value gives a topic.
						if (getAmqpProperties().get("replyToType").toString().equalsIgnoreCase("QUEUE")) {
							Destination destination = session.createQueue(replyToName);
							textMessage.setJMSReplyTo(destination);
						} else {
							Destination destination = session.createTopic(replyToName);
							textMessage.setJMSReplyTo(destination);
						}
					}
					StringBuilder props = new StringBuilder();
					// Joins every AMQP property as key=value in map iteration order, then drops
					// the trailing comma, e.g. {replyToName=q1,replyToType=QUEUE}. An empty map
					// leaves gatewayProps as an empty string.
					if (getAmqpProperties().size() > 0) {
						props.append("{");

						getAmqpProperties().keySet().forEach(param -> {
							props.append(param + "=" + getAmqpProperties().get(param));
							props.append(",");
						});
						
						props.deleteCharAt(props.length() - 1);
						props.append("}");
					}

					textMessage.setObjectProperty("gatewayProps", props.toString());

				}
				return textMessage;
			} catch (JMSException | JMSSubsystemException e) {
				logger.debugString("Exception occured while create a JMS message" + e.getMessage());
			}
		}
		return null;
	}

	public String getConnectionAlias() {
		return connectionAlias;
	}

	public void setConnectionAlias(String connectionAlias) {
		this.connectionAlias = connectionAlias;
	}

	public Map<String, Object> getAmqpProperties() {
		return amqpProperties;
	}

	public void setAmqpProperties(Map<String, Object> amqpProperties) {
		this.amqpProperties = amqpProperties;
	}

}
