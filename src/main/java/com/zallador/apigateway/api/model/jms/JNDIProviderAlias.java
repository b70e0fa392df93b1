/*
 * Describes one JNDI provider alias. It records how to reach a naming provider (context factory,
 * provider URL and a failover list, principal and credentials), free-form extra properties, and
 * the store, key and property names used over SSL. Like the trigger model, it is a gateway
 * document that Jackson serializes with null fields omitted, and accept exposes it to a
 * ModelVisitor. A copy constructor clones an alias field for field, so reassigning fields on the
 * copy leaves the source unchanged.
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
 * No field has a default here, so an unset property stays null and is dropped from JSON rather
 * than written as empty.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "jndiSettings")
@ApiModel(value = "JNDIProviderAlias", description = "This model contains JNDI configuration details")
public class JNDIProviderAlias implements ModelAcceptVisitor<ModelVisitor>, GatewayEntity, Serializable
{
	/**
	 * This one value backs getId and getEntityId. The Swagger name jndiProviderAliasId only
	 * documents the property; Jackson still names it id after the getter.
	 */
	@Id
	@ApiModelProperty(name = "jndiProviderAliasId", value = "A unique ID for the jndiProviderAlias", readOnly = true)
	private String id;

	@ApiModelProperty(name = "jndiAliasName", value = "The name of the JNDIProviderAlias configuration")
	private String jndiAliasName;
	
	@ApiModelProperty(name = "description", value = "The description of the JNDIProviderAlias configuration")
	private String description;	
	
	@ApiModelProperty(name = "initialContextFactory", value = "The IntialContextFactoryName for JNDI lookup")
	private String initialContextFactory;
	
	@ApiModelProperty(name = "providerURL", value = "Message broker details")
	private String providerURL;
	
	@ApiModelProperty(name = "providerURLFailoverList", value = "Fall backs URL's of providerURL")
	private String providerURLFailoverList;
		
	@ApiModelProperty(name = "securityPrincipal", value = "SecurityPrincipal in case of SSL connection")
	private String securityPrincipal;
	
	@ApiModelProperty(name = "securityCredentials", value = "securityCredentials in case of SSL connection")
	private String securityCredentials;
	
	/**
	 * Kept as one raw string. The comma-separated format named in the annotation is neither split
	 * nor checked by this class.
	 */
	@ApiModelProperty(name = "otherProps", value = "Any other properties you would like to mention, Provide the values as comma separated")
	private String otherProps; 

	@ApiModelProperty(name = "trustStoreAlias", value = "The alias for the truststore that contains the certificates of the Certificate Authority (CA) for the JNDI provider.")
	private String trustStoreAlias;
	
	@ApiModelProperty(name = "keyStoreAlias", value = "The alias for the keystore that contains the client certificates for Integration Server to use when connecting to the JNDI provider.")
	private String keyStoreAlias;
	
	@ApiModelProperty(name = "keyAlias", value = "The alias to the key that contains the private key for connecting to the JNDI provider. ")
	private String keyAlias;
	
	/**
	 * These five fields and the three alias fields above are independent strings. The class does
	 * not check that they agree or that any of them is set.
	 */
	@ApiModelProperty(name = "trustStoreProp", value = "The JNDI property name for storing the truststore location.")
	private String trustStoreProp;	
	
	@ApiModelProperty(name = "trustStorePwdProp", value = "The JNDI property name for storing the truststore password.")
	private String trustStorePwdProp;	
	
	@ApiModelProperty(name = "keyStoreProp", value = "The JNDI property name for storing the keystore location.")
	private String keyStoreProp;	
	
	@ApiModelProperty(name = "keyStoreFormatProp", value = "The JNDI property name for storing the keystore format.")
	private String keyStoreFormatProp;	
	
	@ApiModelProperty(name = "keyStorePwdProp", value = "The JNDI property name for storing the keystore password.")
	private String keyStorePwdProp;	
	
	@ApiModelProperty(name = "privateKeyProp", value = "The JNDI property name for storing the private key name.")
	private String privateKeyProp;	
	
	/**
	 * Stored as text like the rest. Nothing here links it to the store and key fields, so those
	 * may be filled in whatever this reads.
	 */
	@ApiModelProperty(name = "isSSL", value = "Secure communication between Integration Server and the JNDI provider")
	private String isSSL;	
	
	@JsonIgnore
	public String getEntityId()
	{
		return id;
	}
		
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getJndiAliasName() {
		return jndiAliasName;
	}

	public void setJndiAliasName(String jndiAliasName) {
		this.jndiAliasName = jndiAliasName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInitialContextFactory() {
		return initialContextFactory;
	}

	public void setInitialContextFactory(String initialContextFactory) {
		this.initialContextFactory = initialContextFactory;
	}

	public String getProviderURL() {
		return providerURL;
	}

	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

	public String getProviderURLFailoverList() {
		return providerURLFailoverList;
	}

	public void setProviderURLFailoverList(String providerURLFailoverList) {
		this.providerURLFailoverList = providerURLFailoverList;
	}

	public String getSecurityPrincipal() {
		return securityPrincipal;
	}

	public void setSecurityPrincipal(String securityPrincipal) {
		this.securityPrincipal = securityPrincipal;
	}

	public String getSecurityCredentials() {
		return securityCredentials;
	}

	public void setSecurityCredentials(String securityCredentials) {
		this.securityCredentials = securityCredentials;
	}

	public String getOtherProps() {
		return otherProps;
	}

	public void setOtherProps(String otherProps) {
		this.otherProps = otherProps;
	}

	public String getTrustStoreAlias() {
		return trustStoreAlias;
	}

	public void setTrustStoreAlias(String trustStoreAlias) {
		this.trustStoreAlias = trustStoreAlias;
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

	public String getTrustStoreProp() {
		return trustStoreProp;
	}

	public void setTrustStoreProp(String trustStoreProp) {
		this.trustStoreProp = trustStoreProp;
	}

	public String getTrustStorePwdProp() {
		return trustStorePwdProp;
	}

	public void setTrustStorePwdProp(String trustStorePwdProp) {
		this.trustStorePwdProp = trustStorePwdProp;
	}

	public String getKeyStoreProp() {
		return keyStoreProp;
	}

	public void setKeyStoreProp(String keyStoreProp) {
		this.keyStoreProp = keyStoreProp;
	}

	public String getKeyStoreFormatProp() {
		return keyStoreFormatProp;
	}

	public void setKeyStoreFormatProp(String keyStoreFormatProp) {
		this.keyStoreFormatProp = keyStoreFormatProp;
	}

	public String getKeyStorePwdProp() {
		return keyStorePwdProp;
	}

	public void setKeyStorePwdProp(String keyStorePwdProp) {
		this.keyStorePwdProp = keyStorePwdProp;
	}

	public String getPrivateKeyProp() {
		return privateKeyProp;
	}

	public void setPrivateKeyProp(String privateKeyProp) {
		this.privateKeyProp = privateKeyProp;
	}

	public String getIsSSL() {
		return isSSL;
	}

	public void setIsSSL(String isSSL) {
		this.isSSL = isSSL;
	}

	/**
	 * Declared explicitly because adding the copy constructor removes Java's implicit no-argument
	 * constructor. Jackson and other reflective creators need that constructor to build an empty
	 * instance before calling setters.
	 */
	public JNDIProviderAlias() {}
	
	/**
	 * Copies all nineteen fields directly, bypassing the setters. Copying the String references is
	 * enough because strings are immutable. The copy keeps the source's id, and therefore the same
	 * getEntityId value. Any field added to the class must also be added here, or copies will
	 * carry null for it. Passing null for that throws NullPointerException on the first read.
	 */
	public JNDIProviderAlias(JNDIProviderAlias that) {
		this.id = that.id;
		this.description = that.description;
		this.jndiAliasName = that.jndiAliasName;
		this.initialContextFactory = that.initialContextFactory;
		this.providerURL = that.providerURL;
		this.providerURLFailoverList = that.providerURLFailoverList;
		this.securityPrincipal = that.securityPrincipal;
		this.securityCredentials = that.securityCredentials;
		this.otherProps = that.otherProps;
		this.trustStoreAlias = that.trustStoreAlias;
		this.keyStoreAlias = that.keyStoreAlias;
		this.keyAlias = that.keyAlias;
		this.trustStoreProp = that.trustStoreProp;
		this.trustStorePwdProp = that.trustStorePwdProp;
		this.keyStoreProp = that.keyStoreProp;
		this.keyStoreFormatProp = that.keyStoreFormatProp;
		this.keyStorePwdProp = that.keyStorePwdProp;
		this.privateKeyProp = that.privateKeyProp;
		this.isSSL = that.isSSL;
	}		
	
	/**
	 * Because this is statically typed JNDIProviderAlias, the visitor's overload for that type is
	 * chosen. Exceptions from the visitor propagate to the caller.
	 */
	@Override
	public void accept(ModelVisitor v) throws Exception
	{
		v.visit(this);

	}

}
