/*
 * Validates a third-party OAuth2 alias after the shared alias checks. When an auth server is
 * configured, its introspection endpoint must be a URL; otherwise BadRequestException is thrown
 * with the offending value in the message.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.ThirdPartyOAuth2Alias;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import org.springframework.util.ResourceUtils;

public class ThirdPartyOAuth2AliasValidator extends AliasValidator<ThirdPartyOAuth2Alias> {

    private static PGLoggingResources LOG_RES =
            new PGLoggingResources(ThirdPartyOAuth2AliasValidator.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public boolean validate(ThirdPartyOAuth2Alias oAuth2Alias) throws BadRequestException {
        super.validate(oAuth2Alias);

        // Spring's isUrl accepts a classpath: prefix or anything java.net.URL can parse, and
        // returns false for null. So a configured server with no endpoint is rejected, while a
        // null auth server skips the check entirely.
        if (oAuth2Alias.getAuthServer() != null && !ResourceUtils.isUrl(oAuth2Alias.getAuthServer().getIntrospectionEndpoint())) {
            logger.info("0004.0062", new Object[]{oAuth2Alias.getAuthServer().getIntrospectionEndpoint()});
            String err = LOG_RES.newMessage("0004.0062", new Object[]{oAuth2Alias.getAuthServer().getIntrospectionEndpoint()})
                    .getMessage();
            throw new BadRequestException(err);
        }

        return true;
    }
}
