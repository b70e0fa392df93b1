package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.core.init.Initializer;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import org.owasp.esapi.ESAPI;

/**
 * Initializer for OWASP ESAPI
 */
public class ESAPIInitializer implements Initializer {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            ESAPIInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);


    /**
     * Initializes ESAPI with the default security configuration.
     * A RuntimeException raised during initialization is rethrown; any other exception is logged.
     *
     * @throws RuntimeException  the exception raised during internal error or servicing
     */
    @Override
    public void initialize () throws RuntimeException {
        try {
            // The reference DefaultSecurityConfiguration class is named explicitly, so ESAPI is
            // initialized with its default settings.
            ESAPI.initialize("org.owasp.esapi.reference.DefaultSecurityConfiguration");
            LOG_RES.logger().info("0300.0213");
        }
        catch (final RuntimeException re) {
          // Runtime failures propagate to the caller; only checked exceptions are logged and
          // swallowed.
          throw re;
        }
        catch (final Exception e) {
          LOG_RES.logger().error("0300.0300", new Object[] {ESAPIInitializer.class.getSimpleName(), e.getMessage()}, e);
        }
    }


}
