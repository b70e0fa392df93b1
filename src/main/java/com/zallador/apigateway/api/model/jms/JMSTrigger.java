/*
 * Holds one JMS trigger's settings as a flat bean of String properties that is stored as a gateway
 * document, described in Swagger and written to JSON by Jackson. Callers fill it through setters
 * or Jackson, read it back through getters, and hand it to a ModelVisitor through accept, which
 * calls the visitor's overload for this type. Nothing here validates, parses or cross-checks any
 * field.
 */
package com.zallador.apigateway.api.model.jms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Null fields are left out of JSON, so the four properties that start as "Queue" or "N/A" are
 * written on every serialization unless they are explicitly set to null. The {0} in the index name
 * is a placeholder in the annotation's template, and this class does not resolve it.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "jmsTrigger")
@ApiModel(value = "JMSTrigger", description = "This model contains JMS trigger details")
public class JMSTrigger implements ModelAcceptVisitor<ModelVisitor>, GatewayEntity, Serializable
{
	/**
	 * The same value backs getId and getEntityId, so changing it changes the entity's identity.
	 * The Swagger name jmsTriggerId only documents the property; Jackson still names it id after
	 * the getter.
	 */
	@Id
	@ApiModelProperty(name = "jmsTriggerId", value = "A unique ID for the jmsTrigger", readOnly = true)
	private String id;

	@ApiModelProperty(name = "triggerName", value = "The name of the JMS trigger")
	private String triggerName;
	
	@ApiModelProperty(name = "aliasName", value = "This property specifies JMS connection name used by the current JMS Trigger")
	private String aliasName;
	
	@ApiModelProperty(name = "destinationName", value = "This property refers to input Message Queue name")
	private String destinationName;
	
	/**
	 * Flags and counts such as enabled, isConcurrent, maxExecutionThreads and connectionCount are
	 * kept as text. Anyone needing a boolean or number must parse it, and a value like "abc" is
	 * accepted here without complaint.
	 */
	@ApiModelProperty(name = "enabled", value = "This property is to enable/disable the JMS Trigger")
	private String enabled;
	
	@ApiModelProperty(name = "isConcurrent", value = "This property is to opt for the concurrent or serial execution of the JMS Trigger")
	private String isConcurrent;
	
	@ApiModelProperty(name = "maxExecutionThreads", value = "This property is to specify the maximum execution threads in case of concurrent execution")
	private String maxExecutionThreads;
		
	@ApiModelProperty(name = "connectionCount", value = "This property is to specify the connectionCount")
	private String connectionCount;

		
	@ApiModelProperty(name = "currentThreads", value = "This property is to specify the currentThreads for the JMS Trigger")
	private String currentThreads;
	
	@ApiModelProperty(name = "state", value = "This property reveals the state (enabled/disable)of the JMS Trigger")
	private String state;
	
	/**
	 * The defaults apply to any instance built by the no-argument constructor, including Jackson
	 * deserialization. A request that omits destinationType therefore yields "Queue", and one that
	 * omits the next three yields "N/A" for each.
	 */
	@ApiModelProperty(name = "destinationType", value = "This property specifies the destination type whether Queue or Topic")
	private String destinationType = "Queue";
	
	@ApiModelProperty(name = "jmsMessageSelector", value = "This property specifies the message selector for the Queue or Topic")
	private String jmsMessageSelector = "N/A";
	
	@ApiModelProperty(name = "durableSubscribeName", value = "This property specifies the durableSubscribeName")
	private String durableSubscribeName = "N/A";
	
	@ApiModelProperty(name = "ignoreLocalPublished", value = "This property specifies the ignoreLocalPublished")
	private String ignoreLocalPublished = "N/A";
	
	@ApiModelProperty(name = "ignoreLocalPublished", value = "This property specifies the status message of the JMS Trigger")
	private String status;
		
	@JsonIgnore
	public String getEntityId()
	{
		return id;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getTriggerName()
	{
		return triggerName;
	}

	public void setTriggerName(String triggerName)
	{
		this.triggerName = triggerName;
	}

	public String getAliasName()
	{
		return aliasName;
	}

	public void setAliasName(String aliasName)
	{
		this.aliasName = aliasName;
	}

	public String getDestinationName()
	{
		return destinationName;
	}

	/**
	 * The parameter is stored as destinationName. Jackson binds through the setter's name, so the
	 * different parameter name has no effect on mapping.
	 */
	public void setDestinationName(String msgQueueName)
	{
		this.destinationName = msgQueueName;
	}

	public String getEnabled()
	{
		return enabled;
	}

	public void setEnabled(String enabled)
	{
		this.enabled = enabled;
	}

	public String getIsConcurrent()
	{
		return isConcurrent;
	}

	public void setIsConcurrent(String isConcurrent)
	{
		this.isConcurrent = isConcurrent;
	}

	public String getMaxExecutionThreads()
	{
		return maxExecutionThreads;
	}

	public void setMaxExecutionThreads(String maxExecutionThreads)
	{
		this.maxExecutionThreads = maxExecutionThreads;
	}

	public String getConnectionCount()
	{
		return connectionCount;
	}

	public void setConnectionCount(String connectionCount)
	{
		this.connectionCount = connectionCount;
	}

	public String getCurrentThreads()
	{
		return currentThreads;
	}

	public void setCurrentThreads(String currentThreads)
	{
		this.currentThreads = currentThreads;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getDestinationType() {
		return destinationType;
	}

	public void setDestinationType(String destinationType) {
		this.destinationType = destinationType;
	}

	public String getJmsMessageSelector() {
		return jmsMessageSelector;
	}

	public void setJmsMessageSelector(String jmsMessageSelector) {
		this.jmsMessageSelector = jmsMessageSelector;
	}

	public String getDurableSubscribeName() {
		return durableSubscribeName;
	}

	public void setDurableSubscribeName(String durableSubscribeName) {
		this.durableSubscribeName = durableSubscribeName;
	}

	public String getIgnoreLocalPublished() {
		return ignoreLocalPublished;
	}

	public void setIgnoreLocalPublished(String ignoreLocalPublished) {
		this.ignoreLocalPublished = ignoreLocalPublished;
	}

	/**
	 * Double dispatch happens here. Because this is statically typed JMSTrigger, the compiler
	 * picks the visitor's overload for JMSTrigger. Any exception the visitor throws passes
	 * straight to the caller.
	 */
	@Override
	public void accept(ModelVisitor v) throws Exception
	{
		v.visit(this);

	}

}
