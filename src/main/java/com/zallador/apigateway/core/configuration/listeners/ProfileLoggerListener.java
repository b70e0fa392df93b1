/*
 * Turns profiling on or off when the "profileLogger" configuration is updated, based on its
 * "activate" property. It is a singleton: the private constructor blocks outside creation, and
 * getInstance hands out the one instance made when the class loads.
 */
package com.zallador.apigateway.core.configuration.listeners;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.logging.ProfileLogger;

/**
 * Configuration Listener that receives an event when the Profile logger configuration changes
 *
 */
public class ProfileLoggerListener implements GatewayEventListener<Configuration> {

    private static ProfileLoggerListener _instance = new ProfileLoggerListener();

    private ProfileLoggerListener() {
    }

    @Override
    public void onUpdate(Configuration newObj, Configuration oldObj) {

        if ("profileLogger".equals(newObj.getConfigId())) {
            // Only a case-insensitive "true" enables profiling; a missing value or any other
            // string disables it, and a non-String value throws ClassCastException out of this
            // method.
            ProfileLogger.setEnableProfiling("true".equalsIgnoreCase((String) newObj.getProperties().get("activate")));
        }
    }

    @Override
    public void onCreate(Configuration newObj) {

    }

    @Override
    public void onDelete(Configuration newObj) {

    }

    @Override
    public void onLoad(Configuration newObj) {

    }

    public static ProfileLoggerListener getInstance() {

        if (_instance == null) {
            _instance = new ProfileLoggerListener();
        }
        return _instance;
    }

}
