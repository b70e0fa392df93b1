/*
 * Contract for JMS connection aliases. It covers create, update, delete, lookup by alias name and
 * listing, plus enable and disable calls that return a String. doesConnectionAliasExist is the
 * only method declared without a checked exception.
 */
package com.zallador.apigateway.core.jms;

import com.zallador.apigateway.api.model.jms.JMSConnectionAlias;

import java.util.List;

public interface ISJMSManager {

	public static final String BEAN_NAME = "isjmsManager";

	public void create(JMSConnectionAlias jmsConnectionAlias) throws Exception;

	public void update(JMSConnectionAlias jmsConnectionAlias) throws Exception;

	public void delete(JMSConnectionAlias jmsConnectionAlias) throws Exception;

	public JMSConnectionAlias get(String connectionAlias) throws Exception;

	public List<JMSConnectionAlias> getAll() throws Exception;

	public String disable(JMSConnectionAlias jmsConnectionAlias) throws Exception;

	public String enable(JMSConnectionAlias jmsConnectionAlias) throws Exception;

	public boolean doesConnectionAliasExist(String connectionAlias);

}
