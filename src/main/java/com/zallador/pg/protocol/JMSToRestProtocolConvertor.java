/*
 * Converts an incoming JMS message into an HttpMessage. The body is read according to the concrete
 * message type: text, object and map bodies are labelled application/json, and stream and bytes
 * bodies are labelled text/plain. Every JMS property is then copied across as a header. JMS read
 * failures are logged at debug rather than thrown.
 */
package com.zallador.pg.protocol;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.protocol.HttpMessage;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.jms.JMSUtil;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public class JMSToRestProtocolConvertor implements IProtocolConvertor<Message, HttpMessage> {

	private static LogUtils log = new LogUtils(JMSToRestProtocolConvertor.class, ILoggerProvider.LoggingFacility.ROUTING);
	private static final PGLogger logger = log.getLogger();
	
	@Override
	public HttpMessage convert(Message message) {
		// These defaults stay for unmatched message types, or when reading fails before a branch
		// assigns its values.
		String body = "";
		String contentType = "text/plain";
		try {
			if (message instanceof TextMessage) {
				body = ((TextMessage) message).getText();
				contentType = "application/json";
			} else if (message instanceof ObjectMessage) {
				body = convertSerializableToString(((ObjectMessage) message).getObject());
				contentType = "application/json";
			}
			else if (message instanceof MapMessage) {
				MapMessage mapMessage = (MapMessage) message;
				Enumeration mapNames = null;
				mapNames = mapMessage.getMapNames();
				if (mapNames != null) {
					Map<String, Object> result = new HashMap<>();
					while (mapNames.hasMoreElements()) {
						String key = (String) mapNames.nextElement();
						Object value = mapMessage.getObject(key);
						result.put(key, value);
					}
					
					// An empty map gives a null body here, because the Map overload returns null
					// for empty input, yet the content type still becomes application/json.
					body = convertSerializableToString(result);
					contentType = "application/json";
				}
				
			}
			else if (message instanceof StreamMessage) {
				// Only the first value in the stream is read, as a string, and later values are
				// left unread.
				body = ((StreamMessage)message).readString();
				contentType = "text/plain";
			}
			else if (message instanceof BytesMessage) {
				// Rewinding first lets the whole body be read even if it was read before; a failed
				// reset is only logged and reading carries on.
				try {
					((BytesMessage) message).reset();
				} catch (JMSException jmse) {
					logger.debugString(() -> "Exception occurred while resetting the byte message:: "+ JMSUtil.jmsExceptionToString(jmse));
				}
				byte[] bytes = new byte[(int)((BytesMessage) message).getBodyLength()];
				((BytesMessage) message).readBytes(bytes);
				// Decoded with the platform default charset.
				body = new String(bytes);
				contentType = "text/plain";
			}
		}catch (JMSException e) {
			logger.debugString("Exception occurred while reading the JMS message "+ JMSUtil.jmsExceptionToString(e));
		}
		
		HttpMessage httpMessage = new HttpMessage().withBody(body).withHeader("Content-Type", contentType);
		// Properties are copied even when the body could not be read. A failure partway through
		// keeps the headers already added.
		try {
			Enumeration e = message.getPropertyNames();
			if (e !=null) {
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					httpMessage.addHeader(key, message.getObjectProperty(key));
				}
			}
		}catch(JMSException e) {
			logger.debugString("Exception occurred while reading the JMS headers/properties "+ JMSUtil.jmsExceptionToString(e));
		}
		
		return httpMessage;
	}
	
	/**
	 * Jackson serialization; null input or a serialization failure yields null, which is used as
	 * the body unchanged.
	 */
	private String convertSerializableToString(Serializable o) {
		if (o == null)
			return null;
		try {
			return (new ObjectMapper()).writeValueAsString(o);
		} catch (JsonProcessingException e) {
			return null;
		}
	}
	
	/**
	 * Used by the MapMessage branch; unlike the Serializable overload it also returns null for an
	 * empty map.
	 */
	private String convertSerializableToString(Map map) {
		if (map == null || map.isEmpty())
			return null;
		try {
			return (new ObjectMapper()).writeValueAsString(map);
		} catch (JsonProcessingException e) {
			return null;
		}
	}

}
