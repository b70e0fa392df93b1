/*
 * Contract for creating, updating, deleting, listing and looking up JMS provider aliases by name.
 * Every method declares a checked Exception.
 */
package com.zallador.apigateway.core.jms;

import com.zallador.apigateway.api.model.jms.JMSProviderAlias;

import java.util.List;

public interface ISJMSProviderManager {

	public static final String BEAN_NAME = "isjmsProviderManager";

	public void create(JMSProviderAlias jmsProviderAlias) throws Exception;

	public void update(JMSProviderAlias jmsProviderAlias) throws Exception;

	public void delete(JMSProviderAlias jmsProviderAlias) throws Exception;

	public JMSProviderAlias get(String jmsProviderAlias) throws Exception;

	public List<JMSProviderAlias> getAll() throws Exception;

}
