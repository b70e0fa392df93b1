/*
 * Validates an AWS configuration alias: it first runs the base alias checks on name and prefix,
 * then requires a non-empty name, region, access key id and secret access key in that order,
 * stopping at the first empty one with a BadRequestException.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.AWSConfigurationAlias;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import org.apache.commons.lang.StringUtils;

public class AWSConfigurationAliasValidator extends AliasValidator<AWSConfigurationAlias> {
	private static PGLoggingResources LOG_RES = new PGLoggingResources(AWSConfigurationAliasValidator.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();

	@Override
	public boolean validate(AWSConfigurationAlias alias) throws BadRequestException {
		super.validate(alias);

		// All four checks log the same info key and raise the same message, so the error text does
		// not say which field was empty; StringUtils.isEmpty treats null and "" alike but lets
		// whitespace through.
		if (StringUtils.isEmpty(alias.getName())){
			logger.info("0004.0004");
			String err = LOG_RES.newMessage("0004.47").getMessage();
			throw new BadRequestException(err);
		}

		if (StringUtils.isEmpty(alias.getRegion())){
			logger.info("0004.0004");
			String err = LOG_RES.newMessage("0004.47").getMessage();
			throw new BadRequestException(err);
		}
		
		if (StringUtils.isEmpty(alias.getAccessKeyId())){
			logger.info("0004.0004");
			String err = LOG_RES.newMessage("0004.47").getMessage();
			throw new BadRequestException(err);
		}
		
		if (StringUtils.isEmpty(alias.getSecretAccessKey())){
			logger.info("0004.0004");
			String err = LOG_RES.newMessage("0004.47").getMessage();
			throw new BadRequestException(err);
		}
		
		return true;
	}
}
