/*
 * Extends the host's OAuth ConfigStore with the collaborators the gateway supplies. These are a
 * reverse-map factory, a writer for the secrets store and four gateway persistence handlers, one
 * each for client registrations, scopes, materialized tokens and authorization codes. Each
 * collaborator is injected only through its setter and stays null until it is set. The class
 * neither validates nor defaults them, so all of them must be set before any code reads them
 * through the getters.
 */
package com.zallador.pg.oauth2;

import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.is.oauth.ConfigStore;

/**
 * The host's OAuth configuration store as the gateway installs it: it keeps client
 * registrations, scopes, materialized tokens and authorization codes through the gateway's own
 * persistence handlers, and writes client secrets to the gateway's password store.
 */
public class GatewayConfigStore extends ConfigStore {

    private IReverseMapFactory reverseMapFactory;
    private SecretsStore.Writer secretsWriter;
    /**
     * Each kind of OAuth data has its own handler field, so setting one handler leaves the other
     * three unchanged.
     */
    private PersistenceHandler.GatewayPersistenceHandler clientRegistrationPersistenceHandler;
    private PersistenceHandler.GatewayPersistenceHandler scopeDataPersistenceHandler;
    private PersistenceHandler.GatewayPersistenceHandler materializedTokenPersistenceHandler;
    private PersistenceHandler.GatewayPersistenceHandler authCodePersistenceHandler;

    /**
     * Every getter returns exactly what its setter last stored, with no copy and no fallback
     * value.
     */
    public IReverseMapFactory getReverseMapFactory() {
        return reverseMapFactory;
    }

    public void setReverseMapFactory(IReverseMapFactory reverseMapFactory) {
        this.reverseMapFactory = reverseMapFactory;
    }

    public SecretsStore.Writer getSecretsWriter() {
        return secretsWriter;
    }

    public void setSecretsWriter(SecretsStore.Writer secretsWriter) {
        this.secretsWriter = secretsWriter;
    }

    public PersistenceHandler.GatewayPersistenceHandler getClientRegistrationPersistenceHandler() {
        return clientRegistrationPersistenceHandler;
    }

    public void setClientRegistrationPersistenceHandler(PersistenceHandler.GatewayPersistenceHandler handler) {
        this.clientRegistrationPersistenceHandler = handler;
    }

    public PersistenceHandler.GatewayPersistenceHandler getScopeDataPersistenceHandler() {
        return scopeDataPersistenceHandler;
    }

    public void setScopeDataPersistenceHandler(PersistenceHandler.GatewayPersistenceHandler handler) {
        this.scopeDataPersistenceHandler = handler;
    }

    public PersistenceHandler.GatewayPersistenceHandler getMaterializedTokenPersistenceHandler() {
        return materializedTokenPersistenceHandler;
    }

    public void setMaterializedTokenPersistenceHandler(PersistenceHandler.GatewayPersistenceHandler handler) {
        this.materializedTokenPersistenceHandler = handler;
    }

    public PersistenceHandler.GatewayPersistenceHandler getAuthCodePersistenceHandler() {
        return authCodePersistenceHandler;
    }

    public void setAuthCodePersistenceHandler(PersistenceHandler.GatewayPersistenceHandler handler) {
        this.authCodePersistenceHandler = handler;
    }
}
