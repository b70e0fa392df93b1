/*
 * Declares update and delete of an OpenID provider alias's public key; both may throw any
 * exception.
 */
package com.zallador.apigateway.core.administration;

import com.zallador.apigateway.api.model.alias.OpenIDProviderAlias;

public interface ISOpenIDManager {
    void updateProviderPublicKey(OpenIDProviderAlias alias) throws Exception;

    void deleteProviderPublicKey(OpenIDProviderAlias alias) throws Exception;

}
