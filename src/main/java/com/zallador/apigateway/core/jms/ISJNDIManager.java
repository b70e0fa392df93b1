/*
 * Contract for JNDI provider aliases. It covers create, delete, lookup and listing, an update that
 * also takes a name, a lookup test by template name that returns a JNDITestLookup, and listing of
 * JNDI templates. Every method declares a checked Exception.
 */
package com.zallador.apigateway.core.jms;

import com.zallador.apigateway.api.model.jms.JNDIProviderAlias;
import com.zallador.apigateway.api.model.jms.JNDITemplate;
import com.zallador.apigateway.api.model.jms.JNDITestLookup;

import java.util.List;

public interface ISJNDIManager {

	public static final String BEAN_NAME = "isJNDIManager";

	public void create(JNDIProviderAlias jndiProviderAlias) throws Exception;

	public void update(JNDIProviderAlias jndiProviderAlias, String name) throws Exception;

	public void delete(JNDIProviderAlias jndiProviderAlias) throws Exception;

	public JNDIProviderAlias get(String providerAlias) throws Exception;

	public List<JNDIProviderAlias> getAll() throws Exception;

	public JNDITestLookup testJNDI(String templateName) throws Exception;

	public List<JNDITemplate> getJNDITemplates() throws Exception;

}
