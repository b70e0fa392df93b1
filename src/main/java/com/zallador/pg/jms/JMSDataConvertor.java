/*
 * Bridges the gateway's REST message context and JMS. convert gathers request headers, query
 * parameters and any jms.properties map into one header map, copies the routing settings from
 * context properties, and hands both with the request body to the rest-to-jms protocol converter,
 * returning the JMS message it builds. convertBack takes a reply HttpMessage and writes its
 * status, headers, cookies and body into the context as the response, then throws if the context's
 * status code is 400 or more.
 */
package com.zallador.pg.jms;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.protocol.HttpMessage;
import com.zallador.apigateway.is.managers.ISServerManager;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.protocol.ProtocolConvertorFactory;
import com.zallador.pg.protocol.RestToJMSProtocolConvertor;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.transports.ITransportDataConvertor;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Message;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.synapse.MessageContext;

/**
 * JMSDataConvertor is a class to convert the message into jms and back
 * 
 *
 */
 
 public class JMSDataConvertor implements ITransportDataConvertor{
	
	/** Log resource object to do actual logging operations. */
	private static PGLoggingResources logResource = new PGLoggingResources(
			JMSDataConvertor.class, ILoggerProvider.LoggingFacility.ROUTING);
	/** Logger to write desired log messages to log file. */
	private static PGLogger logger = logResource.logger();
	/** Bean name used for registering to bean container. */
	public static final String BEAN_NAME = "jmsDataConvertor";
	
	
	@SuppressWarnings("unused")
	@Override
	public Object convert(MessageContext context, BaseEndpoint endpoint) throws Exception {
		Object content = ((RestMessageContext) context).getRequestContent().getContent();
		Map<String, Object> headers = new HashMap<String, Object>();
		Map<String, Object> amqpProperties = new HashMap<String, Object>();
		
		HttpUtils.getRequestHeaders(context).forEach((key, value) -> {
			headers.put(key, value);
		});
		
		// Later puts win: a query parameter overwrites a request header of the same name, and an
		// entry of jms.properties overwrites both. For example header priority=1 with query
		// priority=5 sends priority=5.
		Map<String, String> queryParams = HttpUtils.getQueryParametersMap(context);
		if (queryParams.size() > 0) {
			headers.putAll(queryParams);
		}

		Map<String, Object> jmsProperties = (Map<String, Object>) context.getProperty("jms.properties");
		if (jmsProperties != null) {
			jmsProperties.keySet().forEach(key -> headers.put(key, jmsProperties.get(key)));
		}
		
		// Each of the eight routing properties is copied even when absent from the context, so the
		// map may hold null values.
		amqpProperties.put("connectionAlias", context.getProperty("connectionAlias"));
		amqpProperties.put("destinationName", context.getProperty("destinationName"));
		amqpProperties.put("destinationType", context.getProperty("destinationType"));
		amqpProperties.put("replyToName", context.getProperty("replyToName"));
		amqpProperties.put("replyToType", context.getProperty("replyToType"));
		amqpProperties.put("timeToLive", context.getProperty("timeToLive"));
		amqpProperties.put("timeToWait", context.getProperty("timeToWait"));
		amqpProperties.put("deliveryMode", context.getProperty("deliveryMode"));
		 
		
		
		ProtocolConvertorFactory protocolConvertorFactory = (ProtocolConvertorFactory) BeanConfigUtil.getInstance().getBean("protocolConvertorFactory");
		RestToJMSProtocolConvertor protocolConvertor = protocolConvertorFactory.getConvertor("rest", "jms", RestToJMSProtocolConvertor.class);
		// The properties and alias are set on the converter before convert is called with the
		// assembled message.
		protocolConvertor.setAmqpProperties(amqpProperties);
		protocolConvertor.setConnectionAlias((String) context.getProperty("connectionAlias"));
		// Only byte array content becomes the message body, decoded with the gateway charset; any
		// other content type is sent as an empty string body.
		Message jmsMessage = protocolConvertor.convert(new HttpMessage().withBody(content instanceof byte[]?new String((byte[])content, BaseUtils.getAPIGatewayCharsetEncoding()):"").withHeaders(headers));

		return jmsMessage;
	}


	@SuppressWarnings("unused")
	@Override
	public void convertBack(MessageContext context, Object object) throws Exception {
		HttpMessage httpMessage = (HttpMessage) object;
		RestMessageContext msgCtx = (RestMessageContext) context ;
        // A null reply leaves the context unchanged.
        if(httpMessage!=null) {
        	Map<String, Object> headers = httpMessage.getHeaders();
        	if(headers!=null && !headers.isEmpty()) {
        		
        		// Any non-empty header map must carry statusCode as an Integer: a missing entry
        		// fails the unboxing with a NullPointerException, another type with a
        		// ClassCastException. A value of 404 sets status 404 with its standard reason
        		// text.
        		int statusCode = (int) headers.get("statusCode");
        		 HttpUtils.setHttpStatus(msgCtx, String.valueOf(statusCode), HttpStatus.getStatusText(statusCode));
                 setHttpHeaders(msgCtx, headers);
           }
        	String body = httpMessage.getBody(); 
    		 // set the response content
            final IContentFactory contentFactory = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
            // A null body becomes empty content of the context's response content type.
            final IContent responseContent = contentFactory.createContent(msgCtx.getResponseContentType(), 
            		body==null ? new byte[0] : body.getBytes(BaseUtils.getAPIGatewayCharsetEncoding()));
            
            // Read after setHttpHeaders has merged the reply headers, so a Content-Encoding sent
            // in the reply is applied here.
            String headerValue = HttpUtils.getHeaderValue(HttpUtils.getResponseHeaders(msgCtx), "Content-Encoding", null);
            responseContent.setEncoding(headerValue);
            msgCtx.setResponseContent(responseContent);
            
            int code;
            // The response content is already stored when this check throws; the status code is
            // read only when the property is present.
            if ((context.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) && ((code = (int) context.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE)) >= HttpStatus.SC_BAD_REQUEST)) {
				logger.info("0104.0004", new Object[] { Integer.valueOf(code) });
				throw new PGException(ISServerManager.class, "0104.0004", new Object[] { Integer.valueOf(code) });
			} 
        		
        	
        }
		
	}
	
	/**
	 * Copies reply headers into the context's response headers as strings, skipping Content-Length
	 * in any letter case and collecting Set-Cookie values, with their path adjusted, into a
	 * separate list.
	 */
	private void setHttpHeaders(MessageContext msgCtx, Map<String, Object> headers) {
        
        Map<String, String> httpHeaders = HttpUtils.getResponseHeaders(msgCtx);
        // Collected cookies end up in the SET_COOKIES_HEADERS property, which is set to null when
        // the list is empty, so no list from an earlier call remains.
        List<String> setCookiesList = new ArrayList<String>();
        headers.forEach((key, value) -> {
            if(!("Content-Length".equalsIgnoreCase(key))) {
            	// Content-Length is not copied to the response headers
            	if("Set-Cookie".equalsIgnoreCase(key)) {
            		setCookiesList.add(RuntimeHttpUtils.adjustCookiePath(msgCtx, CommonUtils.convertObjectToString(value)));
                } else {
                	httpHeaders.put(key, CommonUtils.convertObjectToString(value));
                }
            }
        });

        // set the Set-Cookie header
            msgCtx.setProperty("SET_COOKIES_HEADERS", setCookiesList.isEmpty() ? null : setCookiesList);
    }

}
