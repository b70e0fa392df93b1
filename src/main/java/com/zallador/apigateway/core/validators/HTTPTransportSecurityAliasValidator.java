/*
 * Validates an HTTP transport security alias after the base alias checks pass, rejecting it with
 * BadRequestException when its auth type or auth mode is missing. It then picks credential checks
 * by auth type and mode: basic and NTLM check HTTP credentials only in NEW mode, Kerberos checks
 * its credentials in NEW, DELEGATE_INCOMING and INCOMING_HTTP_BASIC_AUTH modes, and OAuth2
 * requires a non-empty token in NEW mode. Any other pairing passes without credential checks, and
 * the method returns true.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.apigateway.api.model.alias.HTTPTransportSecurityAlias;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import org.apache.commons.lang.StringUtils;

public class HTTPTransportSecurityAliasValidator extends AliasValidator<HTTPTransportSecurityAlias> {

    private static PGLoggingResources LOG_RES = new PGLoggingResources(HTTPTransportSecurityAliasValidator.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();


    @Override
    public boolean validate(HTTPTransportSecurityAlias httpTransportSecurityAlias) throws BadRequestException {
        super.validate(httpTransportSecurityAlias);

        // Both null checks must come before the switch, because switching on a null enum value
        // throws NullPointerException instead of a BadRequestException.
        if (httpTransportSecurityAlias.getAuthType() == null) {
            String err = LOG_RES.newMessage("0004.0027").getMessage();
            throw new BadRequestException(err);
        }

        if (httpTransportSecurityAlias.getAuthMode() == null) {
            String err = LOG_RES.newMessage("0004.0020").getMessage();
            throw new BadRequestException(err);
        }

        switch (httpTransportSecurityAlias.getAuthType()) {
            case HTTP_BASIC:
                if (httpTransportSecurityAlias.getAuthMode() == AuthMode.NEW) {
                    // validateBasicNtlmCredentials is not declared in this class, so it comes from
                    // the AliasValidator hierarchy; the NTLM case below uses the same helper.
                    validateBasicNtlmCredentials(httpTransportSecurityAlias.getHttpAuthCredentials());
                }
                break;
            case KERBEROS:
                if (httpTransportSecurityAlias.getAuthMode() == AuthMode.NEW || httpTransportSecurityAlias.getAuthMode() == AuthMode.DELEGATE_INCOMING) {
                    validateKerberosCredentials(httpTransportSecurityAlias.getKerberosCredentials());
                } else if (httpTransportSecurityAlias.getAuthMode() == AuthMode.INCOMING_HTTP_BASIC_AUTH){
                    // INCOMING_HTTP_BASIC_AUTH uses a separate Kerberos helper, and any other
                    // Kerberos mode skips credential checks entirely.
                    validateIncomingKerberosCredentials(httpTransportSecurityAlias.getKerberosCredentials());
                }
                break;
            case NTLM:
                if (httpTransportSecurityAlias.getAuthMode() == AuthMode.NEW) {
                    validateBasicNtlmCredentials(httpTransportSecurityAlias.getHttpAuthCredentials());
                }
                break;
            case OAUTH2:
                if (httpTransportSecurityAlias.getAuthMode() == AuthMode.NEW ) {
                    // StringUtils.isEmpty rejects null and "", but a blank token such as " "
                    // passes.
                    if(StringUtils.isEmpty(httpTransportSecurityAlias.getOauth2Token())) {
                        String err = LOG_RES.newMessage("0004.0021").getMessage();
                        throw new BadRequestException(err);
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }


}
