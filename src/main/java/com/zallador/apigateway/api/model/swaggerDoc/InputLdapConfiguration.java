/*
 * Request body wrapping one LDAPConfiguration for local or LDAP authentication providers and their
 * priority; the field starts null and has only a getter.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.api.model.ldap.LDAPConfiguration;

import io.swagger.annotations.ApiModelProperty;

public class InputLdapConfiguration {
	@ApiModelProperty(value="Configure local authentication provider or one or more LDAP authentication providers and their priority.")
	private LDAPConfiguration ldapConfig = null;
	public LDAPConfiguration getLdapConfig() {
		return ldapConfig;
	}
	
	
}
