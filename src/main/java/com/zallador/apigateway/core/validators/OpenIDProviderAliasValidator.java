/*
 * Validates an OpenID Connect provider alias after the base alias checks, requiring each endpoint,
 * client and redirection field in a fixed order. Each check logs its message key at info level and
 * throws BadRequestException with that key's message, so only the first missing field is reported.
 * An alias that passes every check returns true.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.OpenIDProviderAlias;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import org.apache.commons.lang.StringUtils;

/**
 * Validator for OpenID Connect Provider alias objects.
 */
public class OpenIDProviderAliasValidator extends AliasValidator<OpenIDProviderAlias> {

    private static PGLoggingResources LOG_RES = new PGLoggingResources(OpenIDProviderAliasValidator.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public boolean validate(OpenIDProviderAlias openIDProviderAlias) throws BadRequestException {

        super.validate(openIDProviderAlias);

        // String fields are checked with StringUtils.isEmpty, which rejects null and "" but lets
        // whitespace-only values through; no field is checked for URL form.
        if (StringUtils.isEmpty(openIDProviderAlias.getIssuer())) {
            logger.info("0004.0047");
            String err = LOG_RES.newMessage("0004.0047").getMessage();
            throw new BadRequestException(err);
        }

        if (StringUtils.isEmpty(openIDProviderAlias.getTokenEndpoint())) {
            logger.info("0004.0048");
            String err = LOG_RES.newMessage("0004.0048").getMessage();
            throw new BadRequestException(err);
        }

        if (StringUtils.isEmpty(openIDProviderAlias.getAuthorizationEndpoint())) {
            logger.info("0004.0049");
            String err = LOG_RES.newMessage("0004.0049").getMessage();
            throw new BadRequestException(err);
        }

        // Either a JWKS URI or a trust store alias must be present: for example, jwksUri "" with
        // trustStoreAlias "ts" passes, and only both empty fails.
        if (StringUtils.isEmpty(openIDProviderAlias.getJwksUri()) && StringUtils.isEmpty(openIDProviderAlias.getTrustStoreAlias())) {
            logger.info("0004.0050");
            String err = LOG_RES.newMessage("0004.0050").getMessage();
            throw new BadRequestException(err);
        }

        // The null test must come first, because calling isEmpty on a null scope collection would
        // throw NullPointerException.
        if ((openIDProviderAlias.getOpenIDScopes() == null) || openIDProviderAlias.getOpenIDScopes().isEmpty()) {
            logger.info("0004.0051");
            String err = LOG_RES.newMessage("0004.0051").getMessage();
            throw new BadRequestException(err);
        }

        // Response type and token endpoint auth mode are only checked for presence, so any
        // non-null value is accepted.
        if (openIDProviderAlias.getOpenIDResponseType() == null) {
            logger.info("0004.0052");
            String err = LOG_RES.newMessage("0004.0052").getMessage();
            throw new BadRequestException(err);
        }

        if (openIDProviderAlias.getOpenIDTokenEndpointAuthMode() == null) {
            logger.info("0004.0053");
            String err = LOG_RES.newMessage("0004.0053").getMessage();
            throw new BadRequestException(err);
        }

        if (StringUtils.isEmpty(openIDProviderAlias.getClientId())) {
            logger.info("0004.0054");
            String err = LOG_RES.newMessage("0004.0054").getMessage();
            throw new BadRequestException(err);
        }

        // The client secret only has to be non-empty; its value is not checked.
        if (StringUtils.isEmpty(openIDProviderAlias.getClientSecret())) {
            logger.info("0004.0055");
            String err = LOG_RES.newMessage("0004.0055").getMessage();
            throw new BadRequestException(err);
        }

        if (StringUtils.isEmpty(openIDProviderAlias.getRedirectionEndpointHost())) {
            logger.info("0004.0056");
            String err = LOG_RES.newMessage("0004.0056").getMessage();
            throw new BadRequestException(err);
        }

        // The port is held as a string and only checked for emptiness, so a value such as "abc"
        // passes here.
        if (StringUtils.isEmpty(openIDProviderAlias.getRedirectionEndpointPort())) {
            logger.info("0004.0057");
            String err = LOG_RES.newMessage("0004.0057").getMessage();
            throw new BadRequestException(err);
        }

        return true;
    }
}
