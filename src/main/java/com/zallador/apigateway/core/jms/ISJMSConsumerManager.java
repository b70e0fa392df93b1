/*
 * Contract for creating, updating, deleting, listing and looking up JMS consumer aliases, where
 * get takes an interface name. Every method declares a checked Exception.
 */
package com.zallador.apigateway.core.jms;

import com.zallador.apigateway.api.model.jms.JMSConsumerAlias;

import java.util.List;

public interface ISJMSConsumerManager {

	public static final String BEAN_NAME = "isjmsConsumerManager";

	public void create(JMSConsumerAlias jmsConsumerAlias) throws Exception;

	public void update(JMSConsumerAlias jmsConsumerAlias) throws Exception;

	public void delete(JMSConsumerAlias jmsConsumerAlias) throws Exception;

	public JMSConsumerAlias get(String interfaceName) throws Exception;

	public List<JMSConsumerAlias> getAll() throws Exception;

}
