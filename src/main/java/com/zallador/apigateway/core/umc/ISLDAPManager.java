/*
 * Declares create, update, delete and read for an LDAP configuration. The getter takes no argument
 * and returns a single configuration. BEAN_NAME is its lookup key.
 */
package com.zallador.apigateway.core.umc;

import com.zallador.apigateway.api.model.ldap.LDAPConfiguration;

public interface ISLDAPManager {

	public static final String BEAN_NAME = "ISLDAPManager";
	
	public void createLDAPConfiguration(LDAPConfiguration ldapConfiguration) throws Exception;

	public void updateLDAPConfiguration(LDAPConfiguration ldapConfiguration) throws Exception;

	public void deleteLDAPConfiguration(LDAPConfiguration ldapConfiguration) throws Exception;
	
	public LDAPConfiguration getLDAPConfiguration() throws Exception;
}
