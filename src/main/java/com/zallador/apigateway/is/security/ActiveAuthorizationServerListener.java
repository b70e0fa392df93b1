/*
 * Keeps the server property watt.server.oauth.authServer.alias equal to the aliasName property of
 * the activeOAuth2Server configuration. setWattProperty copies the stored value once, fetching the
 * configuration through the configManager bean, and onUpdate copies each later change delivered to
 * this observer. Updates for other configurations or other properties are ignored.
 */
package com.zallador.apigateway.is.security;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.observer.ConfigurationObserver;
import com.zallador.apigateway.core.observer.ConfigurationUpdateEvent;
import com.zallador.pg.init.BeanConfigUtil;
import com.wm.util.Config;

public class ActiveAuthorizationServerListener implements ConfigurationObserver {

    public static final String ALIAS_NAME = "aliasName";
    /**
     * Active Authorization server ConfigId.
     */
    public static final String ACTIVE_AUTHORIZATION_SERVERS_CONFIG_ID = "activeOAuth2Server";
    public static final String WATT_SERVER_OAUTH_AUTH_SERVER_ALIAS = "watt.server.oauth.authServer.alias";


    @Override
    public void onUpdate(ConfigurationUpdateEvent event) {
        // Only events for the active authorization server configuration matter; all others pass
        // through untouched.
        if (ACTIVE_AUTHORIZATION_SERVERS_CONFIG_ID.equals(event.getConfigId())) {
            for (ConfigurationUpdateEvent.ConfigurationChange change : event.getChanges()) {
                if (ALIAS_NAME.equals(change.getProperty())) {
                    // Unlike setWattProperty, no blank check is made here, so whatever new value
                    // the change carries is passed on as is.
                    Config.setProperty(WATT_SERVER_OAUTH_AUTH_SERVER_ALIAS, (String) change.getNewValue());
                }
            }
        }
    }

    /**
     * Reads the active authorization server config and set the property
     * watt.server.oauth.authServer.alias
     */
    public static void setWattProperty() {
        ConfigurationManager configurationManager = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
        // Without the configManager bean there is nothing to read, so the method returns and the
        // property keeps its current value.
        if (configurationManager == null) {
            return;
        }
        Configuration config = configurationManager.getConfiguration(ACTIVE_AUTHORIZATION_SERVERS_CONFIG_ID);
        if (config == null) {
            return;
        }
        String aliasName = (String) config.getProperties().get(ALIAS_NAME);
        // A missing or whitespace-only alias is skipped, leaving any existing property value in
        // place.
        if (aliasName != null && aliasName.trim().length() > 0) {
            Config.setProperty(WATT_SERVER_OAUTH_AUTH_SERVER_ALIAS, aliasName);
        }
    }

}
