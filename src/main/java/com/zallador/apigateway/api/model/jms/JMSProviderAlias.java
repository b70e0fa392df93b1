/*
 * Holds the send-side settings of a JMS provider alias (delivery mode, priority, time to live,
 * reply-to destination, trigger name and two include switches) on top of WebserviceEndpointAlias.
 * The accessors are plain field reads and writes with no validation or derived values.
 */
package com.zallador.apigateway.api.model.jms;

public class JMSProviderAlias extends WebserviceEndpointAlias {
	private String deliveryMode;
	/**
	 * A primitive int, so a priority that was never set reads as 0 rather than null.
	 */
	private int priority;
	/**
	 * A primitive long as well, 0 when never set; no unit is fixed by this class.
	 */
	private long timeToLive;
	private String replyToDestName;
	private String replyToDestType;
	private String jmsTriggerName;
	/**
	 * Both include settings are strings rather than booleans, so any text passes through
	 * unchecked.
	 */
	private String includeConnFactoryName;
	private String includeJNDIParams;

	private static final long serialVersionUID = 1L;

	public String getDeliveryMode() {
		return deliveryMode;
	}

	public void setDeliveryMode(String deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(long timeToLive) {
		this.timeToLive = timeToLive;
	}

	public String getReplyToDestName() {
		return replyToDestName;
	}

	public void setReplyToDestName(String replyToDestName) {
		this.replyToDestName = replyToDestName;
	}

	public String getReplyToDestType() {
		return replyToDestType;
	}

	public void setReplyToDestType(String replyToDestType) {
		this.replyToDestType = replyToDestType;
	}

	public String getJmsTriggerName() {
		return jmsTriggerName;
	}

	public void setJmsTriggerName(String jmsTriggerName) {
		this.jmsTriggerName = jmsTriggerName;
	}

	public String getIncludeConnFactoryName() {
		return includeConnFactoryName;
	}

	public void setIncludeConnFactoryName(String includeConnFactoryName) {
		this.includeConnFactoryName = includeConnFactoryName;
	}

	public String getIncludeJNDIParams() {
		return includeJNDIParams;
	}

	public void setIncludeJNDIParams(String includeJNDIParams) {
		this.includeJNDIParams = includeJNDIParams;
	}
}
