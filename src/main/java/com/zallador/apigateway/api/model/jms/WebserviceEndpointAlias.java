/*
 * Abstract base for web service endpoint aliases. It holds the id, name, description, transport
 * type, key and trust store aliases and timestamp settings shared by its provider and consumer
 * subclasses. When reading JSON, Jackson picks the concrete subclass from the aliasType property;
 * when writing, it relies on the aliasType value the object already holds. Like the other gateway
 * models, it is stored as a document and passed to a ModelVisitor through accept.
 */
package com.zallador.apigateway.api.model.jms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.EXISTING_PROPERTY, property="aliasType", visible=true)
@JsonSubTypes({ 
	@JsonSubTypes.Type(value = JMSProviderAlias.class, name = "PROVIDER"),
	@JsonSubTypes.Type(value = JMSConsumerAlias.class, name = "CONSUMER") })
@Document(indexName = "gateway_{0}", typeName = "WebserviceEndpointAlias")
public abstract class WebserviceEndpointAlias implements ModelAcceptVisitor<ModelVisitor>, GatewayEntity, Serializable
{
	// This value backs both getId and getEntityId. The Swagger name WebserviceEndpointAliasId is
	// documentation only; Jackson still names the property id.
	@Id
	@ApiModelProperty(name = "WebserviceEndpointAliasId", value = "A unique ID for the WebserviceEndpointAlias", readOnly = true)
	private String id;

	// Fields start as "" rather than null, so NON_NULL still writes them as empty strings. Only an
	// explicit null drops one from JSON.
	@ApiModelProperty(name = "alias", value = "The name of the WebserviceEndpointAlias")
	private String alias = "";
	
	@ApiModelProperty(name = "description", value = "The description of the WebserviceEndpointAlias")
	private String description = "";	
	
	@ApiModelProperty(name = "aliasType", value = "The property specifies the aliasType, Either it should be Provider or Consumer")
	private String aliasType = "";	

	// Defaults to "JMS" for every new instance, including one built by Jackson when the input
	// omits transportType. No other value is rejected here.
	@ApiModelProperty(name = "transportType", value = "this defines the transport type. The supported transport type is JMS")
	private String transportType = "JMS";
	
	@ApiModelProperty(name = "keyStoreAlias", value = "this property specifies the keystorealias name")
	private String keyStoreAlias = "";	
	
	@ApiModelProperty(name = "keyAlias", value = "this property specifies the keyalias name")
	private String keyAlias = "";	
	
	@ApiModelProperty(name = "trustStoreAlias", value = "this property specifies the trustStoreAlias name")
	private String trustStoreAlias = "";	
	
	// The three timestamp settings are plain text. Nothing here parses them or checks that they
	// are numbers.
	@ApiModelProperty(name = "timestampPrecisionInMillis", value = "this property specifies the timestampPrecisionInMillis")
	private String timestampPrecisionInMillis = "";	
	
	@ApiModelProperty(name = "timestampTimeToLive", value = "this property specifies the timestampTimeToLive value")
	private String timestampTimeToLive = "";	
	
	@ApiModelProperty(name = "timestampMaximumSkew", value = "this property specifies the timestampMaximumSkew value")
	private String timestampMaximumSkew = "";	
	
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAliasType() {
		return aliasType;
	}

	public void setAliasType(String aliasType) {
		this.aliasType = aliasType;
	}

	public String getTransportType() {
		return transportType;
	}

	public void setTransportType(String transportType) {
		this.transportType = transportType;
	}

	public String getKeyStoreAlias() {
		return keyStoreAlias;
	}

	public void setKeyStoreAlias(String keyStoreAlias) {
		this.keyStoreAlias = keyStoreAlias;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public String getTrustStoreAlias() {
		return trustStoreAlias;
	}

	public void setTrustStoreAlias(String trustStoreAlias) {
		this.trustStoreAlias = trustStoreAlias;
	}

	public String getTimestampPrecisionInMillis() {
		return timestampPrecisionInMillis;
	}

	public void setTimestampPrecisionInMillis(String timestampPrecisionInMillis) {
		this.timestampPrecisionInMillis = timestampPrecisionInMillis;
	}

	public String getTimestampTimeToLive() {
		return timestampTimeToLive;
	}

	public void setTimestampTimeToLive(String timestampTimeToLive) {
		this.timestampTimeToLive = timestampTimeToLive;
	}

	public String getTimestampMaximumSkew() {
		return timestampMaximumSkew;
	}

	public void setTimestampMaximumSkew(String timestampMaximumSkew) {
		this.timestampMaximumSkew = timestampMaximumSkew;
	}
	
public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	// @JsonIgnore keeps the id from being written twice; getId alone carries it in JSON.
	@JsonIgnore
	public String getEntityId()
	{
		return id;
	}
	
	// Because this is statically typed WebserviceEndpointAlias, the visitor's overload for the
	// base type is chosen even for a provider or consumer instance, unless a subclass overrides
	// accept. Visitor exceptions propagate to the caller.
	@Override
	public void accept(ModelVisitor v) throws Exception
	{
		v.visit(this);

	}

}
