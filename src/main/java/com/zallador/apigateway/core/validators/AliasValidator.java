/*
 * Base validator for aliases, and the fallback for alias types that have no validator of their
 * own. validate checks that the name is present and does not start with a reserved prefix.
 * validateDuplicateAliasName looks up an existing alias with the same name and stage through the
 * aliasManager bean. Protected helpers let subclasses check WSS, Kerberos and basic or NTLM
 * credentials. Every failure becomes a BadRequestException carrying a localized message; only the
 * name checks and the duplicate check also log it. The class holds no instance state.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.Credentials;
import com.zallador.apigateway.api.model.alias.KerberosCredentials;
import com.zallador.apigateway.api.model.alias.WssCredentials;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import org.apache.commons.lang.StringUtils;

public class AliasValidator<T extends Alias> implements IAliasValidator<T> {
	private static PGLoggingResources LOG_RES = new PGLoggingResources(AliasValidator.class, ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();
	
	@Override
	public boolean validateDuplicateAliasName(T alias) throws BadRequestException {
		AliasManager aliasManager = (AliasManager) ConfigProvider.getInstance().getBeanProvider().getBean("aliasManager");
		// The lookup is keyed by both name and stage; any non-null result counts as a duplicate.
		Alias alreadyAvailable = aliasManager.getAlias(alias.getName(), alias.getStage());
		if (alreadyAvailable != null) {
			// getMessageKeyForDuplicateAlias returns the localized message text, which is both
			// logged and used as the exception message; subclasses can override it to word the
			// error differently.
			String messageKeyDuplicateAlias = getMessageKeyForDuplicateAlias(alreadyAvailable);
			LOG_RES.logger().infoString(messageKeyDuplicateAlias);
			throw new BadRequestException(messageKeyDuplicateAlias);
		}
		return true;
	}

	@Override
	public boolean validate(T alias) throws BadRequestException {

		if (!CollectionUtils.neitherNullNorEmpty(alias.getName())){
			String err = LOG_RES.newMessage("0004.0004", new Object[]{""}).getMessage();
			logger.info("0004.0004", new Object[]{""});
			throw new BadRequestException(err);
		}

		// split with limit 2 keeps only the text before the first dot, so "request.header" gives
		// "request" and a name with no dot is checked whole. After trim the comparison ignores
		// case, so "JMS.queue" and " Response .x" are rejected too.
		final String prefix = alias.getName().split("\\.", 2)[0];
		if (prefix.trim().equalsIgnoreCase("request") || prefix.trim().equalsIgnoreCase("response") || prefix.trim().equalsIgnoreCase("jms")) {
			final String err = LOG_RES.newMessage("0004.0078", new Object[]{prefix + "."}).getMessage();
			logger.info("0004.0078", new Object[]{prefix + "."});
			throw new BadRequestException(err);
		}

		return true;
	}

	protected String getMessageKeyForDuplicateAlias(Alias alreadyAvailable) {
		LocalizedMessage msg = LOG_RES.newMessage("0004.0005", new Object[]{alreadyAvailable.getName()});
		return msg.getMessage();
	}

	/**
	 * Checks run in a fixed order, so a missing credentials object is reported before an empty
	 * user name, and an empty user name before an empty password.
	 */
	protected void validateWSSUsernameCreds(WssCredentials wssCredentials) throws BadRequestException {
		if(wssCredentials == null) {
			String err = LOG_RES.newMessage("0004.0031").getMessage();
			throw new BadRequestException(err);
		}

		if(StringUtils.isEmpty(wssCredentials.getUserName())) {
			String err = LOG_RES.newMessage("0004.0029").getMessage();
			throw new BadRequestException(err);
		}

		if(StringUtils.isEmpty(wssCredentials.getPassword())) {
			String err = LOG_RES.newMessage("0004.0030").getMessage();
			throw new BadRequestException(err);
		}
	}

	/**
	 * Only the service side is checked here, the service principal and name form, while
	 * validateKerberosCredentials also requires the client principal and password.
	 */
	protected void validateIncomingKerberosCredentials(KerberosCredentials kerberosCredentials) throws BadRequestException {
		if(kerberosCredentials == null) {
			String err = LOG_RES.newMessage("0004.0022").getMessage();
			throw new BadRequestException(err);
		}

		if(StringUtils.isEmpty(kerberosCredentials.getServicePrincipal())) {
			String err = LOG_RES.newMessage("0004.0025").getMessage();
			throw new BadRequestException(err);
		}

		if(kerberosCredentials.getServicePrincipalNameForm() == null) {
			String err = LOG_RES.newMessage("0004.0026").getMessage();
			throw new BadRequestException(err);
		}
	}

	protected void validateKerberosCredentials(KerberosCredentials kerberosCredentials) throws BadRequestException {
		if(kerberosCredentials == null) {
			String err = LOG_RES.newMessage("0004.0022").getMessage();
			throw new BadRequestException(err);
		}

		if(StringUtils.isEmpty(kerberosCredentials.getClientPrincipal())) {
			String err = LOG_RES.newMessage("0004.0023").getMessage();
			throw new BadRequestException(err);
		}

		if(StringUtils.isEmpty(kerberosCredentials.getClientPassword())) {
			String err = LOG_RES.newMessage("0004.0024").getMessage();
			throw new BadRequestException(err);
		}

		if(StringUtils.isEmpty(kerberosCredentials.getServicePrincipal())) {
			String err = LOG_RES.newMessage("0004.0025").getMessage();
			throw new BadRequestException(err);
		}

		if(kerberosCredentials.getServicePrincipalNameForm() == null) {
			String err = LOG_RES.newMessage("0004.0026").getMessage();
			throw new BadRequestException(err);
		}
	}

	/**
	 * Uses the same user name and password message keys as the WSS check, so the two failures read
	 * alike.
	 */
	protected void validateBasicNtlmCredentials(Credentials httpAuthCredentials) throws BadRequestException {
		if(httpAuthCredentials == null) {
			String err = LOG_RES.newMessage("0004.0028").getMessage();
			throw new BadRequestException(err);
		}

		if(StringUtils.isEmpty(httpAuthCredentials.getUserName())) {
			String err = LOG_RES.newMessage("0004.0029").getMessage();
			throw new BadRequestException(err);
		}

		if(StringUtils.isEmpty(httpAuthCredentials.getPassword())) {
			String err = LOG_RES.newMessage("0004.0030").getMessage();
			throw new BadRequestException(err);
		}
	}
}
