/*
 * Validates a SAML issuer alias. The shared alias checks run first, then five settings must be
 * present, and then the auth scheme and auth mode together choose which credential check runs.
 * Each failure logs its message code at info level and throws BadRequestException with the
 * resolved text, so the first failing check ends validation.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.apigateway.api.model.alias.SAMLIssuerAlias;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class SAMLIssuerAliasValidator extends AliasValidator<SAMLIssuerAlias> {

    private static PGLoggingResources LOG_RES =
            new PGLoggingResources(SAMLIssuerAliasValidator.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public boolean validate(SAMLIssuerAlias samlIssuerAlias) throws BadRequestException {
        // The base alias checks run before the SAML-specific ones, so their errors take
        // precedence.
        super.validate(samlIssuerAlias);

        if (samlIssuerAlias.getIssuerCommunicationMode() == null) {
            logger.info("0004.0033");
            String err = LOG_RES.newMessage("0004.0033").getMessage();
            throw new BadRequestException(err);
        }

        if (samlIssuerAlias.getIssuerAuthScheme() == null) {
            logger.info("0004.0034");
            String err = LOG_RES.newMessage("0004.0034").getMessage();
            throw new BadRequestException(err);
        }

        if (samlIssuerAlias.getSamlVersion() == null) {
            logger.info("0004.0035");
            String err = LOG_RES.newMessage("0004.0035").getMessage();
            throw new BadRequestException(err);
        }

        if (samlIssuerAlias.getWsTrustVersion() == null) {
            logger.info("0004.0036");
            String err = LOG_RES.newMessage("0004.0036").getMessage();
            throw new BadRequestException(err);
        }

        if (samlIssuerAlias.getIssuerAuthMode() == null) {
            logger.info("0004.0037");
            String err = LOG_RES.newMessage("0004.0037").getMessage();
            throw new BadRequestException(err);
        }

        // Scheme and mode are known to be non-null here. WSS_USERNAME checks credentials only in
        // NEW mode. KERBEROS checks full credentials for NEW or DELEGATE_INCOMING, and incoming
        // credentials for INCOMING_HTTP_BASIC_AUTH. Every other scheme, and every other mode under
        // these schemes, passes with no credential check.
        switch (samlIssuerAlias.getIssuerAuthScheme()) {
            case WSS_USERNAME: {
                if (samlIssuerAlias.getIssuerAuthMode() == AuthMode.NEW) {
                    validateWSSUsernameCreds(samlIssuerAlias.getWssCredentials());
                }
                break;
            }
            case KERBEROS: {
                if (samlIssuerAlias.getIssuerAuthMode() == AuthMode.NEW
                        || samlIssuerAlias.getIssuerAuthMode() == AuthMode.DELEGATE_INCOMING) {
                    validateKerberosCredentials(samlIssuerAlias.getKerberosCredentials());
                } else if (samlIssuerAlias.getIssuerAuthMode() == AuthMode.INCOMING_HTTP_BASIC_AUTH) {
                    validateIncomingKerberosCredentials(samlIssuerAlias.getKerberosCredentials());
                }
                break;
            }
            default:
                break;
        }

        return true;
    }
}
