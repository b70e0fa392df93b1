/*
 * Builds a Synapse address element for a JMS endpoint. Its uri attribute is the configured
 * connection URL with reply-to, priority, time-to-live and delivery-mode pairs appended. All
 * parsing and URL assembly happen once in the constructor, and the attribute list only reads the
 * stored uri.
 */
package com.zallador.apigateway.runtime.provider.factory.convertors.bean;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.factory.convertors.GatewayADBList;
import com.zallador.pg.config.endpoints.address.AddressEndpointFactory;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.databinding.utils.Constants;
import org.apache.commons.lang.StringUtils;

public class JMSAddressEndpoint extends GatewayADBList {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(JMSAddressEndpoint.class,
		ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private static final long serialVersionUID = 1L;
	private static final String CONNECTION_URL = "connectionUrl";
	private static final String REPLY_TO_NAME = "replyToName";
	private static final String PRIORITY = "priority";
	private static final String TIME_TO_LIVE = "timeToLive";
	private static final String DELIVERY_MODE = "deliveryMode";
	/**
	 * Final endpoint URI, computed once by processParameters during construction.
	 */
	private String uri;

	public JMSAddressEndpoint(List<PolicyActionParameter> childParameters) {
		processParameters(childParameters);
	}

	@Override
	public QName getQName() {
		return AddressEndpointFactory.Q_EL_ADDR;
	}

	@Override
	public Object[] getElementAttributePropertyList() {
		ArrayList<Object> attributePropertyList = new ArrayList<Object>();
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		// passSecurityHeaders is always emitted with the fixed value "true".
		attributePropertyList.add(createOMAttribute("passSecurityHeaders", "true"));
		attributePropertyList.add(Constants.OM_ATTRIBUTE_KEY);
		attributePropertyList.add(createOMAttribute("uri", uri));
		return attributePropertyList.toArray();
	}

	private void processParameters(List<PolicyActionParameter> childParameters) {
		Map<String, String> valuesMap = new LinkedHashMap<>();
		for (PolicyActionParameter paramerter : childParameters) {
			ConvertorHelper.getParameterValues(paramerter, valuesMap);
		}
		String connectionUrl = valuesMap.get(CONNECTION_URL);
		// Insertion order is kept here, so the pairs are appended as replyToName, priority,
		// timeToLive, deliveryMode.
		Map<String, Object> headers = new LinkedHashMap<>();
		String replyToDestination = valuesMap.get(REPLY_TO_NAME);
		// A missing or empty reply-to becomes "", so "replyToName=" is still appended; any other
		// value is trimmed.
		replyToDestination = StringUtils.isEmpty(replyToDestination) ? "" : replyToDestination.trim();
		headers.put(REPLY_TO_NAME, replyToDestination);
		String priorityValue = valuesMap.get(PRIORITY);
		int priority = 0;
		// A null or non-numeric value makes parseInt throw, and priority falls back to 0: "4"
		// gives 4, "high" or an absent value gives 0.
		try {
			priority = Integer.parseInt(priorityValue);
		} catch (Exception e) {
			priority = 0;
		}
		headers.put(PRIORITY, priority);

		String ttlValue = valuesMap.get(TIME_TO_LIVE);
		long ttl = 0;
		// Same fallback as priority: an absent or unparsable time-to-live becomes 0.
		try {
			ttl = Long.parseLong(ttlValue);
		} catch (Exception e) {
			ttl = 0;
		}
		headers.put(TIME_TO_LIVE, ttl);

		// Delivery mode gets no default; when absent, StringBuilder appends the text "null".
		String deliveryMode = valuesMap.get(DELIVERY_MODE);
		headers.put(DELIVERY_MODE, deliveryMode);
		uri = appendHeaders(connectionUrl, headers);
		LOG_RES.logger().debugString(() -> { return "JMS connection URL:" + uri; });
	}

	private String appendHeaders(String connectionUrl, Map<String, Object> headers) {
		// connectionUrl must be non-null or the StringBuilder constructor throws. Each pair is
		// prefixed with "&", so the URL is expected to already hold a query part: "jms:/q?x=1"
		// with reply-to "r", priority "4", no TTL and mode "2" yields
		// "jms:/q?x=1&replyToName=r&priority=4&timeToLive=0&deliveryMode=2".
		StringBuilder result = new StringBuilder(connectionUrl);
		for (Map.Entry<String, Object> header : headers.entrySet()) {
			result.append("&").append(header.getKey()).append("=").append(header.getValue());
		}
		return result.toString();
	}
}
