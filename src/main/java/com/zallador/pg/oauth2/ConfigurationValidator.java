/*
 * Checks that an auth server's configuration store supports the client-registration lifecycle by
 * creating, reading, renaming and deleting a throwaway test client. A remote store validates
 * itself. Every other store goes through the steps in order, and each step records a SUCCESS or
 * FAILURE status under its endpoint type name in one VerificationResult. The chain stops at the
 * first step that yields null, so a failed registration leaves the read, update and delete steps
 * unrecorded. VerificationRunner turns a ConfigStoreException into a FAILURE status that carries
 * the exception message.
 */
package com.zallador.pg.oauth2;

import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.core.manager.helper.DefaultOAuth2StrategyHelper;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.consumers.oauth2.VerificationResult;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.exceptions.ConfigStoreException;
import com.zallador.pg.oauth2.remote.RemoteConfigStore;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Collection;
import java.util.stream.Collectors;

public class ConfigurationValidator {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ConfigStoreFactory.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * These are the status texts used when no exception message applies.
     */
    public static final String OK = "OK";
    public static final String ERROR = "Error";

    private final IOAuth2ConfigStore configStore;
    private final String aliasName;
    private final AuthServerAlias authServerAlias;

    /**
     * The store and the alias are both resolved from the same name once, at construction. The cast
     * throws ClassCastException if the name belongs to a non-auth-server alias.
     */
    public ConfigurationValidator(String aliasName) {
        this.configStore = ConfigStoreFactory.getConfigStore(aliasName);
        this.aliasName = aliasName;

        final IAliasManager am = (IAliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        this.authServerAlias = (AuthServerAlias) am.getAlias(this.aliasName);
    }

    public VerificationResult validate() {
        
        // A remote store returns its own validation result, and no test client is created here.
        if (this.configStore instanceof RemoteConfigStore) {
            return this.configStore.validate(this.aliasName);
        }
        
        final VerificationResult result = new VerificationResult();

        validateClientRegistration(result);

        return result;
    }

    /**
     * The short-circuit || chain runs each step only if the previous one returned non-null. The
     * assignments carry the latest registration forward, so the update works on the object
     * returned by the read.
     */
    public void validateClientRegistration(final VerificationResult result) {
        ClientRegistration registration = verifyRegistration(result);

        if (registration == null 
            || (registration = verifyRead(result, registration)) == null
            || (registration = verifyUpdate(result, registration)) == null) {
            return;
        }

        verifyDelete(result, registration);
    }

    private ClientRegistration verifyRegistration(final VerificationResult result) {
        // Requests only the gateway's allowed grant types whose names appear in the alias's
        // supported list, in the gateway's order. If the alias supports just one of them, only
        // that one is requested.
        final Collection<DynamicClientRegistrationConfig.GrantType> allowed = DefaultOAuth2StrategyHelper.allowedGrantTypes.stream()
                .filter(gt -> authServerAlias.getSupportedGrantTypes().contains(gt.name())).collect(Collectors.toList());

        // A generated suffix gives each run a fresh client name, such as "TestClient" followed by
        // a new id.
        final DynamicClientRegistrationConfig dcrConfig = new DynamicClientRegistrationConfig.Builder()
                .withClientName("TestClient" + PGUuidStringGenerator.generate()).withClientVersion("1.0")
                .withClientType(DynamicClientRegistrationConfig.ClientType.CONFIDENTIAL)
                .withExpirationInterval("3600")
                .withAllowedGrantTypes(allowed).build();

        final ClientRegistration registration = new ClientRegistration(ISOAuth2Manager.createIDataInput(dcrConfig));

        final VerificationRunner<ClientRegistration> validationRunner = () -> this.configStore.registerClient(registration, null);

        // The status key is the endpoint enum name, here "CLIENT_REGISTRATION".
        return validationRunner.run(OAuth2Endpoints.Type.CLIENT_REGISTRATION.name(), result);
    }

    private ClientRegistration verifyRead(final VerificationResult result, final ClientRegistration registration) {

        final VerificationRunner<ClientRegistration> validationRunner = () -> 
            this.configStore.getClientRegistration(registration.getClientId());

        return validationRunner.run(OAuth2Endpoints.Type.CLIENT_READ.name(), result);
    }

    private ClientRegistration verifyUpdate(final VerificationResult result, final ClientRegistration registration) {
        // The passed-in registration is renamed before the store call, e.g. "TestClientX" becomes
        // "TestClientX-updated". The caller's object therefore carries the new name even if the
        // update fails.
        final String updatedName = registration.getName() + "-updated";

        registration.setName(updatedName);

        final VerificationRunner<ClientRegistration> validationRunner = () -> {
            // The store write receives a minimal config that sets only the client type.
            final DynamicClientRegistrationConfig config = new DynamicClientRegistrationConfig.Builder()
                    .withClientType(DynamicClientRegistrationConfig.ClientType.CONFIDENTIAL)
                    .build();

            this.configStore.storeClientRegistration(registration.getClientId(), registration, config);

            final ClientRegistration updated = this.configStore.getClientRegistration(registration.getClientId());

            // A re-read that still carries the old name returns null, so CLIENT_UPDATE is
            // reported as a failure.
            return updatedName.equals(updated.getName()) 
                    ? updated
                    : null;
        };

        return validationRunner.run(OAuth2Endpoints.Type.CLIENT_UPDATE.name(), result);
    }

    private ClientRegistration verifyDelete(final VerificationResult result, final ClientRegistration registration) {
        final VerificationRunner<ClientRegistration> validationRunner = () -> {
            // The delete counts as successful only if the read that follows throws
            // ConfigStoreException, in which case the original registration is returned.
            this.configStore.removeClientRegistration(registration.getClientId());

            // A successful delete makes the subsequent read fail
            try {
                @SuppressWarnings("unused")
                final ClientRegistration csr = this.configStore.getClientRegistration(registration.getClientId());
            } catch (final ConfigStoreException ex) {
                return registration;
            }

            // A read that still succeeds means the client was not removed, so the step is recorded
            // as FAILURE.
            return null;
        };

        return validationRunner.run(OAuth2Endpoints.Type.CLIENT_DELETE.name(), result);
    }

    private interface VerificationRunner<R> {

        /**
         * Holds the step's own check, where a null return means the step failed.
         */
        R validate() throws ConfigStoreException;

        /**
         * Adds exactly one status under the key when the step returns or throws
         * ConfigStoreException, and returns the step's result or null. Any other exception
         * propagates and leaves no status for that key.
         */
        default R run(final String key, final VerificationResult verificationResult) {

            try {

                final R result = validate();

                if (result != null)
                    verificationResult.addStatusMessage(key, new VerificationResult.StatusMessage(VerificationResult.Status.SUCCESS, OK));
                else
                    verificationResult.addStatusMessage(key, new VerificationResult.StatusMessage(VerificationResult.Status.FAILURE, ERROR));

                return result;
            } catch (final ConfigStoreException e) {
                verificationResult.addStatusMessage(key, new VerificationResult.StatusMessage(VerificationResult.Status.FAILURE, e.getLocalizedMessage()));
            }

            // This line is reached only after a ConfigStoreException has been recorded as FAILURE.
            return null;
        }
    }
}
