package com.zallador.apigateway.runtime.alias;

import com.zallador.apigateway.api.model.alias.AuthServerAlias;

/**
 * Makes the authorization servers defined as aliases known to the runtime.
 */
public interface IAuthServerAliasManager {

    /** Registers the authorization server; true when it was registered. */
    boolean createAuthServer(AuthServerAlias alias);

    /** Removes the authorization server. */
    void deleteAuthServer(AuthServerAlias alias);
}
