package com.zallador.apigateway.is.managers;

import com.zallador.apigateway.api.model.alias.OpenIDProviderAlias;
import com.zallador.apigateway.core.administration.ISOpenIDManager;
import com.zallador.apigateway.is.openid.OpenIDHelper;

/**
 * Implementation class for ISOpenIDManager
 */
public class ISOpenIDManagerImpl implements ISOpenIDManager {

    /**
     * The old key is removed before reloading, so the provider's current key replaces any cached
     * one.
     */
    @Override
    public void updateProviderPublicKey(OpenIDProviderAlias openIDProviderAlias) throws Exception {

        /**
         * On Update OpenIDProvider Alias remove provider key from the map and reload.
         */
        OpenIDHelper.getProviderPublickeyMap().remove(openIDProviderAlias.getName());

        // Reload the provider key into ProviderPublicKeyMap.
        OpenIDHelper.loadProviderPublicKeyMap(openIDProviderAlias);
    }

    public void deleteProviderPublicKey(OpenIDProviderAlias openIDProviderAlias) throws Exception {

        // Only the cached key is removed; nothing is reloaded for this alias.
        OpenIDHelper.getProviderPublickeyMap().remove(openIDProviderAlias.getName());

    }

}
