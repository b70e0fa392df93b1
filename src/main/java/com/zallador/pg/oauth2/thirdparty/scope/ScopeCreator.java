/*
 * Contract for creating or updating and for deleting a named scope on a third-party OAuth
 * provider, with failures of the provider call reported as ErrorResponseException.
 */
package com.zallador.pg.oauth2.thirdparty.scope;

import com.zallador.pg.oauth2.thirdparty.ThirdPartyCall;

public interface ScopeCreator {
	public void create(String name, String desc) throws ThirdPartyCall.ErrorResponseException;

	public void delete(String name) throws ThirdPartyCall.ErrorResponseException;
}
