/*
 * Checks whether request data may be accessed with a given method.
 */
package com.zallador.pg.security;

import com.wm.data.IData;

public interface IRequestAuthorizer {
	public boolean checkAccess(IData data, MethodType method) throws AuthorizationException;
}
