/*
 * Keeps one static, shared list of listeners for application events whose payload is a list of
 * String identifiers. getListeners returns that list itself, so callers register a listener by
 * adding to it. BaseListener gives empty register, unregister and re-register callbacks, so
 * subclasses override only the events they handle.
 */
package com.zallador.apigateway.core.application;

import com.zallador.apigateway.api.events.GatewayRegistrableEventListener;
import com.zallador.apigateway.api.model.application.Application;

import java.util.ArrayList;
import java.util.List;

public class ApplicationIdentifierListeners {
    private static final List<GatewayRegistrableEventListener<Application, String>> listeners = new ArrayList<>();

    public static List<GatewayRegistrableEventListener<Application, String>> getListeners() {
        return listeners;
    }

    public abstract static class BaseListener implements GatewayRegistrableEventListener<Application, String> {

        @Override
        public void onRegister(final Application obj, final List<String> registered) {
        }

        @Override
        public void onUnRegister(final Application obj, final List<String> unregistered) {
        }

        @Override
        public void onReRegister(final Application obj, final List<String> forRegistering) {
        }

    }
}
