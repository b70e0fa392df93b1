/*
 * Implements GatewayEventListener for Configuration with four empty callbacks, so create, update,
 * delete and load events are accepted and dropped without keeping any state.
 */
package com.zallador.apigateway.utility.mock;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;

/**
 * This is a mock class that ignores all configuration events.
 */
public class MockGatewayEventListener implements GatewayEventListener<Configuration> {

    @Override
    public void onCreate(Configuration configuration) {
	
    }

    @Override
    public void onUpdate(Configuration newConfiguration, Configuration oldConfiguration) {

    }

    @Override
    public void onDelete(Configuration configuration) {

    }

    @Override
    public void onLoad(Configuration configuration) {

    }
}
