/*
 * A ConfigurationInitializer whose whitelisted-IP format step does nothing. Everything else comes
 * from the parent class.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.core.manager.ConfigurationManager;

public class CloudConfigurationInitializer extends ConfigurationInitializer {

    public CloudConfigurationInitializer(ConfigurationManager configMgr) {
        super(configMgr);
    }

    @Override
    protected void updateWhitelistedIPsFormat() {
        //do nothing
    }
}
