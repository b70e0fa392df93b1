/*
 * Reads every client registration from the core OAuth2 manager and writes each client secret to
 * the unMaskedStore writer of PassmanStore. Null registrations, null secrets and secrets whose
 * view equals the fixed mask string are skipped.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.OAuth2Manager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.persistence.handlers.cluster.ClusterPersistenceHandlerFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Collection;

/**
 * Writes the unmasked client secrets of the client registrations to the PassmanStore.
 */
public class ApplicationInitializer implements Initializer {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ApplicationInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    @Override
    public void initialize() {
        // The returned instance is not kept; the call only makes sure the factory instance is
        // obtained before registrations are read.
        ClusterPersistenceHandlerFactory.getInstance();
        OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
        Collection<ClientRegistration> clientRegColl = oAuth2Manager.getAllClientRegistration();
        for (ClientRegistration clientRegistration : clientRegColl) {
            // A secret whose view equals this string of asterisks is treated as already masked and
            // is not written.
            if (clientRegistration!= null && clientRegistration.getClientSecret() != null && !"********************************".equals(clientRegistration.getClientSecret().getXRAYView())){
                clientRegistration.getClientSecret().writeSecret(PassmanStore.unMaskedStore.getWriter());
            }
        }
    }
}
