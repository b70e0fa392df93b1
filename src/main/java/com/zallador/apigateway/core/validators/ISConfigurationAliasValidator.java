/*
 * Validates an IS configuration alias after the base alias checks. Its URL must parse and must not
 * be refused by CommonUtils.isIPDenied, and its username, password, package name and folder name
 * must each be non-empty. Checks run in that order, and the first failure throws
 * BadRequestException after its message key is logged at info level. A fully valid alias returns
 * true.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.ISConfigurationAlias;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * Validator for IS configuration aliases.
 *
 */
public class ISConfigurationAliasValidator extends AliasValidator<ISConfigurationAlias> {

    private static PGLoggingResources LOG_RES = new PGLoggingResources(ISConfigurationAliasValidator.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();
    private static LogUtils log = new LogUtils(ISConfigurationAliasValidator.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);


    @Override
    public boolean validate(ISConfigurationAlias alias) throws BadRequestException {
        super.validate(alias);

        String aliasUrl = alias.getUrl();

        try {
            // The URL object is built only to test the syntax and is then discarded; constructing
            // a java.net.URL does not open a connection.
            new URL(aliasUrl);

        } catch (MalformedURLException mfe) {
            logger.info("0004.0085");
            String err = LOG_RES.newMessage("0004.0085").getMessage();
            throw new BadRequestException(err);
        }

        if (CommonUtils.isIPDenied(aliasUrl))   {
            // Any Exception raised by logAndThrowException is caught and its message is rewrapped,
            // so this check fails with BadRequestException like the others.
            try {
                log.logAndThrowException("0001.0199", new Object[] {aliasUrl}, "info", "badRequest");
            } catch (Exception e) {
                throw  new BadRequestException(e.getMessage());
            }
        }

        // StringUtils.isEmpty counts null and "" as empty, so a username of " " passes; the same
        // holds for the three checks below.
        if (StringUtils.isEmpty((alias.getUsername()))) {
            logger.info("0004.0086");
            String err = LOG_RES.newMessage("0004.0086").getMessage();
            throw new BadRequestException(err);
        }

        if (StringUtils.isEmpty((alias.getPassword()))) {
            logger.info("0004.0087");
            String err = LOG_RES.newMessage("0004.0087").getMessage();
            throw new BadRequestException(err);
        }

        if (StringUtils.isEmpty((alias.getPackageName()))) {
            logger.info("0004.0088");
            String err = LOG_RES.newMessage("0004.0088").getMessage();
            throw new BadRequestException(err);
        }

        if (StringUtils.isEmpty((alias.getFolderName()))) {
            logger.info("0004.0089");
            String err = LOG_RES.newMessage("0004.0089").getMessage();
            throw new BadRequestException(err);
        }

        return true;
    }
}
