/*
 * Validates a SOAP message security alias. After the shared alias checks, an auth type is
 * required, and then the auth type and auth mode decide which credential check applies. Each error
 * is logged by its message code and thrown as BadRequestException.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.apigateway.api.model.alias.SOAPMessageSecurityAlias;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import org.apache.commons.lang.StringUtils;

public class SOAPMessageSecurityAliasValidator extends AliasValidator<SOAPMessageSecurityAlias> {

    private static PGLoggingResources LOG_RES =
            new PGLoggingResources(SOAPMessageSecurityAliasValidator.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);

    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public boolean validate(SOAPMessageSecurityAlias soapMessageSecurityAlias) throws BadRequestException {
        super.validate(soapMessageSecurityAlias);

        if (soapMessageSecurityAlias.getAuthType() == null) {
            logger.info("0004.0027");
            String err = LOG_RES.newMessage("0004.0027").getMessage();
            throw new BadRequestException(err);
        }

        // The auth mode is not null-checked, unlike the auth type. A null mode matches none of the
        // == comparisons, so WSS_USERNAME and KERBEROS then run no credential check.
        switch (soapMessageSecurityAlias.getAuthType()) {
            case WSS_USERNAME: {
                if (soapMessageSecurityAlias.getAuthMode() == AuthMode.NEW) {
                    validateWSSUsernameCreds(soapMessageSecurityAlias.getWssCredentials());
                }
                break;
            }
            case KERBEROS: {
                if (soapMessageSecurityAlias.getAuthMode() == AuthMode.NEW
                        || soapMessageSecurityAlias.getAuthMode() == AuthMode.DELEGATE_INCOMING) {
                    validateKerberosCredentials(soapMessageSecurityAlias.getKerberosCredentials());
                } else if (soapMessageSecurityAlias.getAuthMode() == AuthMode.INCOMING_HTTP_BASIC_AUTH) {
                    validateIncomingKerberosCredentials(soapMessageSecurityAlias.getKerberosCredentials());
                }
                break;
            }
            case SAML: {
                // StringUtils.isEmpty treats both null and "" as missing, so a SAML type needs a
                // non-empty issuer config reference. A whitespace-only value passes. With no
                // break, a valid SAML case falls into default, which only breaks.
                if (StringUtils.isEmpty(soapMessageSecurityAlias.getSamlIssuerConfig())) {
                    logger.info("0004.0032");
                    String err = LOG_RES.newMessage("0004.0032").getMessage();
                    throw new BadRequestException(err);
                }
            }
            default:
                break;
        }

        return true;
    }
}
