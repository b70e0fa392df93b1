/*
 * Reacts to lifecycle events of OpenID provider aliases by keeping the related gateway state in
 * step. On create it retrieves the alias's secrets, creates a user and a configuration mapper,
 * then updates the provider public key. On delete it removes all three, and on update it retrieves
 * secrets, updates the user and may refresh the key. Load events change nothing. Each handler
 * catches any exception and logs it with its own message code, so a failing step skips the
 * remaining steps of that handler without reaching the caller.
 */
package com.zallador.apigateway.core.alias.listeners;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.alias.OpenIDProviderAlias;
import com.zallador.apigateway.core.administration.ISOpenIDManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import org.apache.commons.lang.StringUtils;

public class OpenIDProviderAliasListener implements GatewayEventListener<OpenIDProviderAlias> {
    public final static String BEAN_NAME = "openIDProviderAliasListener";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(OpenIDProviderAliasListener.class,
            ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

    /**
     * Set only through the setter; if it is still null when create, delete or an update with a
     * changed JWKS URI reaches the key step, the resulting NullPointerException is caught and
     * logged like any other failure.
     */
    private ISOpenIDManager isOpenIDManager;

    @Override
    public void onLoad(OpenIDProviderAlias obj) {

    }

    @Override
    public void onCreate(OpenIDProviderAlias obj) {
        try {
            // Runs first so that the user, mapper and key steps work on the alias after its
            // secrets are retrieved.
            obj.retrieveSecrets(new PassmanStore.PassmanStoreReader());
            CoreUtils.createUserForOpenIDProvider(obj);
            CoreUtils.createConfigurationMapper(obj);
            getIsOpenIDManager().updateProviderPublicKey(obj);
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace("0004.0067", e);
        }
    }

    @Override
    public void onDelete(OpenIDProviderAlias obj) {
        try {
            // Unlike create and update, delete does not retrieve secrets first.
            CoreUtils.deleteUserForOpenIDProvider(obj);
            CoreUtils.removeConfigurationMapper(obj);
            getIsOpenIDManager().deleteProviderPublicKey(obj);
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace("0004.0068", e);
        }
    }

    @Override
    public void onUpdate(OpenIDProviderAlias newObj, OpenIDProviderAlias oldObj) {
        try {
            newObj.retrieveSecrets(new PassmanStore.PassmanStoreReader());
            CoreUtils.updateUserForOpenIDProvider(newObj);
            // The key is refreshed only when the JWKS URI changed, compared case-sensitively. Two
            // null URIs count as equal, so no refresh happens.
            if (!StringUtils.equals(newObj.getJwksUri(), oldObj.getJwksUri())) {
                getIsOpenIDManager().updateProviderPublicKey(newObj);
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace("0004.0069", e);
        }
    }

    public ISOpenIDManager getIsOpenIDManager() {
        return isOpenIDManager;
    }

    public void setIsOpenIDManager(ISOpenIDManager isOpenIDManager) {
        this.isOpenIDManager = isOpenIDManager;
    }
}
