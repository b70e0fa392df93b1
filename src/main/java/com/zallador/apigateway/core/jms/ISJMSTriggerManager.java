/*
 * Contract for JMS triggers: create, update, delete, lookup by name, and enable or disable calls
 * that return a String. No listing method is declared, and each method may throw Exception.
 */
package com.zallador.apigateway.core.jms;

import com.zallador.apigateway.api.model.jms.JMSTrigger;

public interface ISJMSTriggerManager {

	public static final String BEAN_NAME = "isjmsTriggerManager";

	public void create(JMSTrigger jmsTrigger) throws Exception;

	public void update(JMSTrigger jmsTrigger) throws Exception;

	public void delete(JMSTrigger jmsTrigger) throws Exception;

	public String disable(JMSTrigger jmsTrigger) throws Exception;

	public String enable(JMSTrigger jmsTrigger) throws Exception;

	public JMSTrigger get(String name) throws Exception;

}
