/*
 * Validates an authorization server alias after the base alias checks, choosing the rules by
 * server type. LOCAL_IS aliases get JWT signing and scope name checks. REMOTE_IS aliases get
 * nothing beyond the base checks. Every other type runs the external sequence of introspection,
 * SSL and scope checks. Most steps collect several localized messages into one buffer and throw a
 * single BadRequestException, so all problems of that step are reported together. The first
 * failing step stops the steps after it, and each message appended is also logged by its key,
 * except the one for an unsupported algorithm.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

public class AuthServerAliasValidator extends AliasValidator<AuthServerAlias> {

	private static PGLoggingResources LOG_RES = new PGLoggingResources(WebmethodsAliasValidator.class,
			ILoggerProvider.LoggingFacility.ALIAS_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * The token generator algorithm must match one of these exactly. The list is also printed in
	 * the error message.
	 */
	private static String jwtAlgorithms[] = { "RS256", "RS384", "RS512" };

	private static final String MESSAGE_KEY_0005_0042 = "0005.0042";
	private static final String MESSAGE_KEY_0005_0082 = "0005.0082";
	/**
	 * A generic key that takes the label of the missing field as its argument.
	 */
	private static final String MESSAGE_KEY_0150_0400 = "0150.0400";

	/**
	 * The base validation runs first and may throw before any type-specific rule is applied.
	 */
	@Override
	public boolean validate(AuthServerAlias alias) throws BadRequestException {

		super.validate(alias);

		if (alias.getAuthServerType() == AuthServerAlias.AuthServerType.LOCAL_IS) {
			return validateLocalAuthServer(alias);
		} else if (alias.getAuthServerType() != AuthServerAlias.AuthServerType.REMOTE_IS) {
			validateExternalAuthServer(alias);
		}
		return true;
	}

	private boolean validateLocalAuthServer(AuthServerAlias alias) throws BadRequestException {
		validateLocalJWTConfig(alias);
		validateScopeNames(alias);
		return true;
	}

	private void validateLocalJWTConfig(AuthServerAlias alias) throws BadRequestException {

		StringBuilder err = new StringBuilder();

		// Nothing is checked when neither issuer nor keystore alias is set. Once either is set,
		// a missing introspection, SSL or token generator config is reported like a blank field.
		if (isEmptyLocalJWTConfig(alias))
			return;

		// Messages are appended with no separator between them, unlike those in the remote
		// introspection check.
		if (alias.getLocalIntrospectionConfig() == null
				|| StringUtils.isBlank(alias.getLocalIntrospectionConfig().getIssuer())) {
			err.append(LOG_RES.newMessage(MESSAGE_KEY_0005_0042).getMessage());
			logger.info(MESSAGE_KEY_0005_0042);
		}

		if (alias.getSslConfig() == null || StringUtils.isBlank(alias.getSslConfig().getKeyStoreAlias())) {
			err.append(LOG_RES.newMessage("0005.0064").getMessage());
			logger.info("0005.0064");
		}
		if (alias.getSslConfig() == null || StringUtils.isBlank(alias.getSslConfig().getKeyAlias())) {
			err.append(LOG_RES.newMessage("0005.0065").getMessage());
			logger.info("0005.0065");
		}
		// A missing token generator config or an expiry of zero or below is rejected.
		if (alias.getTokenGeneratorConfig() == null || alias.getTokenGeneratorConfig().getExpiry() <= 0) {
			err.append(LOG_RES.newMessage("0005.0043").getMessage());
			logger.info("0005.0043");
		}
		if (alias.getTokenGeneratorConfig() == null
				|| !Arrays.asList(jwtAlgorithms).contains(alias.getTokenGeneratorConfig().getAlgorithm())) {
			// The allowed list is appended to the message, for example "[RS256, RS384, RS512].".
			err.append(LOG_RES.newMessage("0005.0044").getMessage() + Arrays.toString(jwtAlgorithms) + ".");
		}
		if (err.length() > 0) {
			throw new BadRequestException(err.toString());
		}
	}

	/**
	 * Returns true only when both the issuer and the keystore alias are blank or their config
	 * objects are null. For example, an alias with only a key alias set still counts as empty, and
	 * all JWT checks are skipped.
	 */
	private boolean isEmptyLocalJWTConfig(AuthServerAlias alias) {
		if ((alias.getLocalIntrospectionConfig() == null
				|| StringUtils.isBlank(alias.getLocalIntrospectionConfig().getIssuer()))
				&& (alias.getSslConfig() == null || StringUtils.isBlank(alias.getSslConfig().getKeyStoreAlias()))) {
			return true;
		}

		return false;
	}

	/**
	 * The empty check must come first. Each section check below returns early when its own section
	 * is empty, so without it an alias with no introspection at all would pass.
	 */
	private void validateExternalAuthServer(AuthServerAlias alias) throws BadRequestException {

		validateExternalEmptyIntrospection(alias);

		validateExternalLocalIntrospection(alias);

		validateExternalRemoteIntrospection(alias);

		validateExternalSSL(alias);

		validateScopeNames(alias);

	}

	/**
	 * Fails only when both the local and the remote introspection sections are empty.
	 */
	private void validateExternalEmptyIntrospection(AuthServerAlias alias) {
		StringBuilder err = new StringBuilder();
		if (isEmptyExternalLocalIntrospection(alias) && isEmptyExternalRemoteIntrospection(alias)) {
			err.append(LOG_RES.newMessage("0005.0080").getMessage());
			logger.info("0005.0080");
		}

		if (err.length() > 0) {
			throw new BadRequestException(err.toString());
		}
	}

	/**
	 * Empty means the config is null or its issuer, JWKS URI, certificate alias and truststore
	 * alias are all blank.
	 */
	private boolean isEmptyExternalLocalIntrospection(AuthServerAlias alias) {
		if (alias.getLocalIntrospectionConfig() == null)
			return true;

		if (StringUtils.isBlank(alias.getLocalIntrospectionConfig().getIssuer())
				&& StringUtils.isBlank(alias.getLocalIntrospectionConfig().getJwksuri())
				&& StringUtils.isBlank(alias.getLocalIntrospectionConfig().getCertificateAlias())
				&& StringUtils.isBlank(alias.getLocalIntrospectionConfig().getTrustStoreAlias())) {
			return true;
		}

		return false;
	}

	/**
	 * Empty means the config is null, or its endpoint, client ID, user and client secret are all
	 * blank. A missing secret holder counts as a blank secret.
	 */
	private boolean isEmptyExternalRemoteIntrospection(AuthServerAlias alias) {
		if (alias.getRemoteIntrospectionConfig() == null)
			return true;

		if (StringUtils.isBlank(alias.getRemoteIntrospectionConfig().getIntrospectionEndpoint())
				&& StringUtils.isBlank(alias.getRemoteIntrospectionConfig().getClientId())
				&& (alias.getRemoteIntrospectionConfig().getClientSecret() == null
						|| StringUtils.isBlank(alias.getRemoteIntrospectionConfig().getClientSecret().getSecret()))
				&& StringUtils.isBlank(alias.getRemoteIntrospectionConfig().getUser())) {
			return true;
		}

		return false;
	}

	/**
	 * Once any local field is set, the issuer is required, and the truststore alias and
	 * certificate alias must be set together. Setting only one of the two adds an error.
	 */
	private void validateExternalLocalIntrospection(AuthServerAlias alias) {
		StringBuilder err = new StringBuilder();

		if (isEmptyExternalLocalIntrospection(alias)) {
			return;
		}

		if (StringUtils.isBlank(alias.getLocalIntrospectionConfig().getIssuer())) {
			err.append(LOG_RES.newMessage("0005.0042").getMessage());
			logger.info("0005.0042");
		}

		if (!StringUtils.isBlank(alias.getLocalIntrospectionConfig().getTrustStoreAlias())
				&& StringUtils.isBlank(alias.getLocalIntrospectionConfig().getCertificateAlias())) {
			err.append(LOG_RES.newMessage("0005.0081").getMessage());
			logger.info("0005.0081");
		}

		if (StringUtils.isBlank(alias.getLocalIntrospectionConfig().getTrustStoreAlias())
				&& !StringUtils.isBlank(alias.getLocalIntrospectionConfig().getCertificateAlias())) {
			err.append(LOG_RES.newMessage(MESSAGE_KEY_0005_0082).getMessage());
			logger.info(MESSAGE_KEY_0005_0082);
		}

		if (err.length() > 0) {
			throw new BadRequestException(err.toString());
		}
	}

	private void validateExternalRemoteIntrospection(AuthServerAlias alias) {
		StringBuilder err = new StringBuilder();
		if (isEmptyExternalRemoteIntrospection(alias)) {
			return;
		} else {

			// Once any remote field is set, all four fields are required, and each missing one
			// adds its own line. For example, setting only the client ID produces three lines, for
			// the endpoint, the user and the secret.
			if (StringUtils.isBlank(alias.getRemoteIntrospectionConfig().getIntrospectionEndpoint())) {
				err.append(LOG_RES.newMessage(MESSAGE_KEY_0150_0400, "Remote introspection > Introspection endpoint")
						.getMessage() + "\n");
				logger.info(MESSAGE_KEY_0150_0400, "Remote introspection > Introspection endpoint");
			}
			if (StringUtils.isBlank(alias.getRemoteIntrospectionConfig().getUser())) {
				err.append(LOG_RES.newMessage(MESSAGE_KEY_0150_0400, "Remote introspection > Gateway user").getMessage()
						+ "\n");
				logger.info(MESSAGE_KEY_0150_0400, "Remote introspection > Gateway user");
			}
			if (StringUtils.isBlank(alias.getRemoteIntrospectionConfig().getClientId())) {
				err.append(
						LOG_RES.newMessage(MESSAGE_KEY_0150_0400, "Remote introspection > Client ID").getMessage()
								+ "\n");
				logger.info(MESSAGE_KEY_0150_0400, "Remote introspection > Client ID");
			}
			if (alias.getRemoteIntrospectionConfig().getClientSecret() == null
					|| StringUtils.isBlank(alias.getRemoteIntrospectionConfig().getClientSecret().getSecret())) {
				err.append(LOG_RES.newMessage(MESSAGE_KEY_0150_0400, "Remote introspection > Client secret")
						.getMessage() + "\n");
				logger.info(MESSAGE_KEY_0150_0400, "Remote introspection > Client secret");
			}

		}

		if (err.length() > 0) {
			throw new BadRequestException(err.toString());
		}
	}

	/**
	 * The keystore alias and the key alias must be both set or both blank. A truststore alias
	 * alone is accepted.
	 */
	private void validateExternalSSL(AuthServerAlias alias) {
		StringBuilder err = new StringBuilder();

		if (isEmptyExternalSSL(alias)) {
			return;
		} else {

			if (StringUtils.isBlank(alias.getSslConfig().getKeyStoreAlias())
					&& !StringUtils.isBlank(alias.getSslConfig().getKeyAlias())) {
				err.append(LOG_RES.newMessage("0005.0084").getMessage());
				logger.info("0005.0084");
			}
			if (StringUtils.isBlank(alias.getSslConfig().getKeyAlias())
					&& !StringUtils.isBlank(alias.getSslConfig().getKeyStoreAlias())) {
				err.append(LOG_RES.newMessage("0005.0085").getMessage());
				logger.info("0005.0085");
			}

		}

		if (err.length() > 0) {
			throw new BadRequestException(err.toString());
		}
	}

	/**
	 * Empty means the SSL config is null or its keystore, key and truststore aliases are all
	 * blank.
	 */
	private boolean isEmptyExternalSSL(AuthServerAlias alias) {
		if (alias.getSslConfig() == null)
			return true;

		if (StringUtils.isBlank(alias.getSslConfig().getKeyStoreAlias())
				&& StringUtils.isBlank(alias.getSslConfig().getKeyAlias())
				&& StringUtils.isBlank(alias.getSslConfig().getTrustStoreAlias())) {
			return true;
		}

		return false;
	}

	private void validateScopeNames(AuthServerAlias alias) {
		StringBuilder err = new StringBuilder();
		// Scopes are checked only when the list is non-null and non-empty. The loop stops at the
		// first bad name, so at most one message is thrown.
		if (CollectionUtils.neitherNullNorEmpty(alias.getScopes())) {
			for (AuthServerAlias.Scope scope : alias.getScopes()) {
				if (!isValidScope(scope.getName())) {
					err.append(LOG_RES
							.newMessage("0003.0036", ". Space or special characters are not allowed in Scope name.")
							.getMessage());
					logger.info("0003.0036", ". Space or special characters are not allowed in Scope name.");
					break;
				}
			}
		}
		if (err.length() > 0) {
			throw new BadRequestException(err.toString());
		}
	}

	/**
	 * Only printable ASCII from 33 to 126 is allowed. This rules out the space, control characters
	 * and anything non-ASCII. For example, "read:all" passes and "read all" fails, and an empty
	 * name passes because it has no characters.
	 */
	private boolean isValidScope(String scopeName) {
		char[] chars = scopeName.toCharArray();
		for (char c : chars) {
			if (!(c >= 33 && c <= 126)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The message names the existing alias and the display name of its type.
	 */
	@Override
	protected String getMessageKeyForDuplicateAlias(Alias alreadyAvailable) {
		LocalizedMessage msg = LOG_RES.newMessage("0004.0093", alreadyAvailable.getName(),
				alreadyAvailable.getType().getAliasTypeDisplayName());
		return msg.getMessage();
	}

}
