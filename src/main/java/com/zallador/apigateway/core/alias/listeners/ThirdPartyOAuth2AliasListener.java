/*
 * Keeps third-party OAuth2 alias entities wired up as they change. On create it loads secrets
 * through PassmanStore, names the embedded auth server after the alias, and registers a
 * configuration mapper through CoreUtils. On delete it removes the introspection endpoint and then
 * the mapper; on update it only renames the auth server and reloads secrets. Exceptions raised
 * inside each handler are logged with a message code instead of being thrown.
 */
package com.zallador.apigateway.core.alias.listeners;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.alias.ThirdPartyOAuth2Alias;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

/**
 * Event listener invoked for any pipeline operation on ThirdPartyOAuth2Alias entity.
 */
public class ThirdPartyOAuth2AliasListener implements GatewayEventListener<ThirdPartyOAuth2Alias> {

    public static final String BEAN_NAME = "thirdPartyOAuth2AliasListener";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ThirdPartyOAuth2AliasListener.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);
    /**
     * Injected through the setter and used only by onDelete, so it must be set before any delete
     * event.
     */
    private IOAuth2Manager thirdPartyOAuth2Manager;

    @Override
    public void onCreate(ThirdPartyOAuth2Alias obj) {
        try {
            // Secrets are loaded before the auth server is named and the mapper is created; an
            // exception skips the steps after it.
            obj.retrieveSecrets(new PassmanStore.PassmanStoreReader());
            obj.getAuthServer().setName(obj.getName());
            CoreUtils.createConfigurationMapper(obj);
        }catch(Exception e){
            LOG_RES.logger().error("0004.0065", e.getMessage());
        }
    }

    @Override
    public void onDelete(ThirdPartyOAuth2Alias obj) {
        try {
            // If endpoint removal throws, the mapper removal after it is skipped.
            thirdPartyOAuth2Manager.removeIntrospectionEndpoint(obj.getName());
            CoreUtils.removeConfigurationMapper(obj);
        } catch (Exception e) {
            LOG_RES.logger().error("0004.0066", e.getMessage());
        }
    }

    @Override
    public void onUpdate(ThirdPartyOAuth2Alias newObj, ThirdPartyOAuth2Alias oldObj) {
        try {
            // Unlike onCreate, the name is set before secrets are loaded, and no configuration
            // mapper is created again.
            newObj.getAuthServer().setName(newObj.getName());
            newObj.retrieveSecrets(new PassmanStore.PassmanStoreReader());
        } catch (Exception e) {
            LOG_RES.logger().error("0004.0065", e.getMessage());
        }
    }

    @Override
    public void onLoad(ThirdPartyOAuth2Alias obj) {

    }

    public void setThirdPartyOAuth2Manager(IOAuth2Manager thirdPartyOAuth2Manager) {
        this.thirdPartyOAuth2Manager = thirdPartyOAuth2Manager;
    }

    public IOAuth2Manager getThirdPartyOAuth2Manager() {
        return this.thirdPartyOAuth2Manager;
    }
}
