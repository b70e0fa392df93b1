/*
 * Describes one JMS connection alias as a gateway entity: identity, credentials and client
 * settings, session and producer pool settings, JNDI lookup settings, and the um_ prefixed logging
 * and tracking options. Every setting is held as a string. The class takes part in the model
 * visitor scheme through accept and exposes its id as the entity id. Jackson writes it with null
 * members left out, so any setting never set is absent from the JSON. No setter validates or
 * converts its value.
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
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "jmsconnectionalias")
@ApiModel(value = "JMSConnectionAlias", description = "Connection settings of a JMS connection alias")
public class JMSConnectionAlias implements ModelAcceptVisitor<ModelVisitor>, GatewayEntity, Serializable {
	/**
	 * aliasName and id are separate fields, and nothing here keeps them equal, so setting one
	 * leaves the other unchanged.
	 */
	private String aliasName;
	private String description;
	private String enabled;
	private String user;
	private String password;
	private String clientID;
	private String classLoader;
	private String associationType;
	private String transactionType;
	private String allowNewConnectionPerTrigger;
	private String allowReplyToConsumer;
	private String manageDestinations;
	private String optTempQueueCreate;
	/**
	 * Sizes, counts and intervals from here on are stored as free text; an empty string or
	 * non-numeric text is accepted. No pairing rule, such as a minimum pool size not exceeding its
	 * size, is checked in this class.
	 */
	private String csqSize;
	private String csqDrainInOrder;
	private String poolTimeout;
	private String producerCachingMode;
	private String producerMaxRetryAttempts;
	private String producerRetryInterval;
	private String producerSessionPoolSize;
	private String producerSessionPoolMinSize;
	private String cacheProducersPoolSize;
	private String cacheProducersPoolMinSize;
	private String cacheProducersQueueList;
	/**
	 * JSON names come from the getters, so the jndi_ and um_ prefixes and their underscores appear
	 * in the JSON as written, for example jndi_jndiAliasName. Renaming a getter renames the stored
	 * property.
	 */
	private String jndi_jndiAliasName;
	private String jndi_connectionFactoryLookupName;
	private String jndi_connectionFactoryPollingInterval;
	private String jndi_connectionFactoryUpdateType;
	private String jndi_automaticallyCreateUMAdminObjects;
	private String jndi_enableFollowTheMaster;
	private String um_loggingOutput;
	private String um_producerMessageTracking;
	private String um_consumerMessageTracking;
	private String um_producerIncludedStrings;
	private String um_consumerIncludedStrings;

	/**
	 * Part of the Java serialized form, which applies because the class implements Serializable
	 * itself; changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The id is the alias name (the managers set it so); the numeric and boolean settings are kept as
	 * strings, as the server's configuration passes them, and parsed where they are used.
	 */
	@Id
	private String id;
	/**
	 * The property is written as id; getEntityId returns the same value but is hidden from JSON.
	 */
	public String getId() {
		return id;
	}

	/**
	 * No check for null or blank; a null id is stored and then left out of the JSON.
	 */
	public void setId(String id) {
		this.id = id;
	}

	@JsonIgnore
	@Override
	public String getEntityId() {
		return id;
	}

	@Override
	public void accept(ModelVisitor v) throws Exception {
		v.visit(this);
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEnabled() {
		return enabled;
	}

	/**
	 * Takes any string; the value is not parsed to a boolean here, so text such as yes is stored
	 * unchanged.
	 */
	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Stored and serialized as given, like every other setting, whenever it is non-null.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(String classLoader) {
		this.classLoader = classLoader;
	}

	public String getAssociationType() {
		return associationType;
	}

	public void setAssociationType(String associationType) {
		this.associationType = associationType;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getAllowNewConnectionPerTrigger() {
		return allowNewConnectionPerTrigger;
	}

	public void setAllowNewConnectionPerTrigger(String allowNewConnectionPerTrigger) {
		this.allowNewConnectionPerTrigger = allowNewConnectionPerTrigger;
	}

	public String getAllowReplyToConsumer() {
		return allowReplyToConsumer;
	}

	public void setAllowReplyToConsumer(String allowReplyToConsumer) {
		this.allowReplyToConsumer = allowReplyToConsumer;
	}

	public String getManageDestinations() {
		return manageDestinations;
	}

	public void setManageDestinations(String manageDestinations) {
		this.manageDestinations = manageDestinations;
	}

	public String getOptTempQueueCreate() {
		return optTempQueueCreate;
	}

	public void setOptTempQueueCreate(String optTempQueueCreate) {
		this.optTempQueueCreate = optTempQueueCreate;
	}

	public String getCsqSize() {
		return csqSize;
	}

	public void setCsqSize(String csqSize) {
		this.csqSize = csqSize;
	}

	public String getCsqDrainInOrder() {
		return csqDrainInOrder;
	}

	public void setCsqDrainInOrder(String csqDrainInOrder) {
		this.csqDrainInOrder = csqDrainInOrder;
	}

	public String getPoolTimeout() {
		return poolTimeout;
	}

	public void setPoolTimeout(String poolTimeout) {
		this.poolTimeout = poolTimeout;
	}

	public String getProducerCachingMode() {
		return producerCachingMode;
	}

	/**
	 * Free text; no list of allowed modes is checked.
	 */
	public void setProducerCachingMode(String producerCachingMode) {
		this.producerCachingMode = producerCachingMode;
	}

	public String getProducerMaxRetryAttempts() {
		return producerMaxRetryAttempts;
	}

	public void setProducerMaxRetryAttempts(String producerMaxRetryAttempts) {
		this.producerMaxRetryAttempts = producerMaxRetryAttempts;
	}

	public String getProducerRetryInterval() {
		return producerRetryInterval;
	}

	public void setProducerRetryInterval(String producerRetryInterval) {
		this.producerRetryInterval = producerRetryInterval;
	}

	public String getProducerSessionPoolSize() {
		return producerSessionPoolSize;
	}

	/**
	 * Each pool size is kept apart from its minimum size, and setting one never adjusts the other.
	 */
	public void setProducerSessionPoolSize(String producerSessionPoolSize) {
		this.producerSessionPoolSize = producerSessionPoolSize;
	}

	public String getProducerSessionPoolMinSize() {
		return producerSessionPoolMinSize;
	}

	public void setProducerSessionPoolMinSize(String producerSessionPoolMinSize) {
		this.producerSessionPoolMinSize = producerSessionPoolMinSize;
	}

	public String getCacheProducersPoolSize() {
		return cacheProducersPoolSize;
	}

	public void setCacheProducersPoolSize(String cacheProducersPoolSize) {
		this.cacheProducersPoolSize = cacheProducersPoolSize;
	}

	public String getCacheProducersPoolMinSize() {
		return cacheProducersPoolMinSize;
	}

	public void setCacheProducersPoolMinSize(String cacheProducersPoolMinSize) {
		this.cacheProducersPoolMinSize = cacheProducersPoolMinSize;
	}

	public String getCacheProducersQueueList() {
		return cacheProducersQueueList;
	}

	/**
	 * Kept as one string; any list structure inside it is not split here.
	 */
	public void setCacheProducersQueueList(String cacheProducersQueueList) {
		this.cacheProducersQueueList = cacheProducersQueueList;
	}

	public String getJndi_jndiAliasName() {
		return jndi_jndiAliasName;
	}

	/**
	 * The setter name keeps the underscore, so Jackson binds an incoming jndi_jndiAliasName key to
	 * it.
	 */
	public void setJndi_jndiAliasName(String jndi_jndiAliasName) {
		this.jndi_jndiAliasName = jndi_jndiAliasName;
	}

	public String getJndi_connectionFactoryLookupName() {
		return jndi_connectionFactoryLookupName;
	}

	public void setJndi_connectionFactoryLookupName(String jndi_connectionFactoryLookupName) {
		this.jndi_connectionFactoryLookupName = jndi_connectionFactoryLookupName;
	}

	public String getJndi_connectionFactoryPollingInterval() {
		return jndi_connectionFactoryPollingInterval;
	}

	public void setJndi_connectionFactoryPollingInterval(String jndi_connectionFactoryPollingInterval) {
		this.jndi_connectionFactoryPollingInterval = jndi_connectionFactoryPollingInterval;
	}

	public String getJndi_connectionFactoryUpdateType() {
		return jndi_connectionFactoryUpdateType;
	}

	public void setJndi_connectionFactoryUpdateType(String jndi_connectionFactoryUpdateType) {
		this.jndi_connectionFactoryUpdateType = jndi_connectionFactoryUpdateType;
	}

	public String getJndi_automaticallyCreateUMAdminObjects() {
		return jndi_automaticallyCreateUMAdminObjects;
	}

	public void setJndi_automaticallyCreateUMAdminObjects(String jndi_automaticallyCreateUMAdminObjects) {
		this.jndi_automaticallyCreateUMAdminObjects = jndi_automaticallyCreateUMAdminObjects;
	}

	public String getJndi_enableFollowTheMaster() {
		return jndi_enableFollowTheMaster;
	}

	public void setJndi_enableFollowTheMaster(String jndi_enableFollowTheMaster) {
		this.jndi_enableFollowTheMaster = jndi_enableFollowTheMaster;
	}

	/**
	 * The um_ settings follow the same pattern: free strings with underscore names that Jackson
	 * reads and writes unchanged.
	 */
	public String getUm_loggingOutput() {
		return um_loggingOutput;
	}

	public void setUm_loggingOutput(String um_loggingOutput) {
		this.um_loggingOutput = um_loggingOutput;
	}

	public String getUm_producerMessageTracking() {
		return um_producerMessageTracking;
	}

	public void setUm_producerMessageTracking(String um_producerMessageTracking) {
		this.um_producerMessageTracking = um_producerMessageTracking;
	}

	public String getUm_consumerMessageTracking() {
		return um_consumerMessageTracking;
	}

	public void setUm_consumerMessageTracking(String um_consumerMessageTracking) {
		this.um_consumerMessageTracking = um_consumerMessageTracking;
	}

	public String getUm_producerIncludedStrings() {
		return um_producerIncludedStrings;
	}

	public void setUm_producerIncludedStrings(String um_producerIncludedStrings) {
		this.um_producerIncludedStrings = um_producerIncludedStrings;
	}

	public String getUm_consumerIncludedStrings() {
		return um_consumerIncludedStrings;
	}

	/**
	 * Like the other settings, a null here drops the key from the written JSON.
	 */
	public void setUm_consumerIncludedStrings(String um_consumerIncludedStrings) {
		this.um_consumerIncludedStrings = um_consumerIncludedStrings;
	}
}
