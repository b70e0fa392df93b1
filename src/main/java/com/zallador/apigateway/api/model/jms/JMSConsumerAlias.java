/*
 * Holds the settings of a JMS consumer alias as plain strings, added to whatever
 * WebserviceEndpointAlias already carries. Every accessor only reads or writes its own field, with
 * no checks, defaults or conversion.
 */
package com.zallador.apigateway.api.model.jms;

public class JMSConsumerAlias extends WebserviceEndpointAlias {
	private String jmsAliasType;
	private String jmsConnAlias;
	private String jndiProvAlias;
	private String connFactoryName;
	/**
	 * Held as text; this class does not interpret or validate it.
	 */
	private String executeACL;
	private String user;
	/**
	 * Stored exactly as given, like the other fields; no masking or encoding happens here.
	 */
	private String password;

	/**
	 * Keep this id fixed unless earlier Java-serialized forms are meant to stop loading.
	 */
	private static final long serialVersionUID = 1L;

	public String getJmsAliasType() {
		return jmsAliasType;
	}

	public void setJmsAliasType(String jmsAliasType) {
		this.jmsAliasType = jmsAliasType;
	}

	public String getJmsConnAlias() {
		return jmsConnAlias;
	}

	public void setJmsConnAlias(String jmsConnAlias) {
		this.jmsConnAlias = jmsConnAlias;
	}

	public String getJndiProvAlias() {
		return jndiProvAlias;
	}

	public void setJndiProvAlias(String jndiProvAlias) {
		this.jndiProvAlias = jndiProvAlias;
	}

	public String getConnFactoryName() {
		return connFactoryName;
	}

	public void setConnFactoryName(String connFactoryName) {
		this.connFactoryName = connFactoryName;
	}

	public String getExecuteACL() {
		return executeACL;
	}

	public void setExecuteACL(String executeACL) {
		this.executeACL = executeACL;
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

	public void setPassword(String password) {
		this.password = password;
	}
}
