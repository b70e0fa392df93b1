/*
 * Shared base for the secrets handlers. storeInPassman moves a plain secret into the password
 * manager and replaces it in the config with its password-manager key. retrieveSecrets reverses
 * this for flat property maps by swapping such keys back for the stored secrets, so the key string
 * itself is the placeholder that marks a value as hidden.
 */
package com.zallador.apigateway.config.secrets.handlers;

import com.zallador.apigateway.config.IConfigurationSecretsHandler;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.security.ISPassMan;

import java.util.Map;
import java.util.function.Consumer;

abstract class AbstractSecretsHandler implements IConfigurationSecretsHandler {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AbstractSecretsHandler.class, ILoggerProvider.LoggingFacility.CONFIGURATION);
    private static final String ERROR_MSG_SAVE_FAIL = "Secret for key %s is not stored in secret store";
    private static final String ERROR_MSG_SAVE_EXCEPTION = "Error while storing secret for key %s to secret store.";
    private static final String ERROR_MSG_GET_EXCEPTION = "Error while retrieving secret for key %s from secret store.";

    /**
     * Obtained from ISPassMan.getInstance() when each handler is created and used for both storing
     * and retrieving.
     */
    private IPasswordManager passwordManager = ISPassMan.getInstance();

	boolean storeInPassman(String secret, Consumer<String> setter, String passmanKey) {
        // A null secret has nothing to hide, and a secret equal to the key is already the
        // placeholder, so both return false without touching the store.
        if (secret == null || passmanKey.equals(secret)) {
            return false;
        }
        try {
            if (passwordManager.storePasswordInternal(passmanKey, secret)) {
                // The setter runs only after a successful store, so a failed store keeps the plain
                // value in the config; failures and exceptions are logged and reported as false.
                setter.accept(passmanKey);
                return true;
            } else {
                LOG_RES.logger().warnString(String.format(ERROR_MSG_SAVE_FAIL, passmanKey));
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(String.format(ERROR_MSG_SAVE_EXCEPTION, passmanKey) + e.getMessage(), e);
        }
        return false;
    }

    protected void retrieveSecrets(Map<String, String> properties, Map<String, String> passmanKeyMap) {
        if (passmanKeyMap.isEmpty()) {
            return;
        }
        passmanKeyMap.forEach((secretProperty, passmanKey) -> {
            String secretValue = properties.get(secretProperty);
            // Only properties whose current value is exactly the key are resolved; for example,
            // @secure.elasticsearch.http.password becomes the stored secret, while any other value
            // stays as it is.
            if (passmanKey.equals(secretValue)) {
                String secret = null;
                try {
                    secret = passwordManager.retrievePassword(passmanKey);
                } catch (Exception e) {
                    LOG_RES.logger().errorStackTrace(String.format(ERROR_MSG_GET_EXCEPTION, passmanKey), e);
                }
                // If retrieval throws, the property is still overwritten, with null.
                properties.put(secretProperty, secret);
            }
        });
    }
}
