/*
 * Issues a signed JWT for the application that the gateway has identified for the caller. The REST
 * entry point looks up the "local" auth-server alias and builds a private-key supplier from its
 * keystore settings, then hands off to an overload that can also be called with an alias and key
 * supplier given directly. That overload checks the alias, builds the claims (subject, the
 * caller's non-reserved claims, a merged audience and an expiry), and calls generateJWT.
 * generateJWT adds issuer and issue time, then RSA-signs the token. The result pairs the token
 * with its lifetime in seconds.
 */
package com.zallador.apigateway.is.internalapi.jwt;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Requirement;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.security.Claim;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.runtime.provider.service.internal.InternalService;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.ServerException;
import com.wm.util.Strings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModelProperty;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;

/**
 * Represents service to generate JWT for an application
 */
@Api
public class GetJWTService extends InternalService<GetJWTService.JWTServiceInput,GetJWTService.JWTServiceOutput>
{

	/**
	 * Supplies both the logger and the localized error text used when the alias configuration is
	 * incomplete.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(GetJWTService.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);


	/**
	 * Returns null rather than throwing when input, identity or alias is null. An incomplete alias
	 * throws IllegalStateException instead.
	 */
	public JWTServiceOutput executeService(JWTServiceInput input, IdentityContext identityContext, AuthServerAlias localJWT,
			                                        Supplier<PrivateKey> privateKeySupplier)
	{
		if (input == null || identityContext == null || localJWT == null) {
			LOG_RES.logger().traceString("GetJWTService called with null values");
			return null;
		}

		final ClaimsSet claimsSet =  input.getClaimsSet();
		// Validation must come first: getAudienceClaim and the expiry lookup below dereference
		// getTokenGeneratorConfig() without a null check.
		if (!validJWTConfig(localJWT)) {
			LOG_RES.logger().debugString("JWT Configuration is incomplete");
			String localizedMessage = LOG_RES.getLocalizedMessage("0150.0402");
			throw new IllegalStateException(localizedMessage);
		}

		// One timestamp feeds both the exp claim and the returned expiresIn, so the two agree. The
		// iat claim is read from a separate clock inside generateJWT.
		final Date now = new Date();

		ClaimsSet generatedClaimsSet = new ClaimsSet();
		// The subject is always the identified application's ID. isReservedClaim keeps a
		// caller-supplied sub from being copied over it.
		generatedClaimsSet.withClaim("sub", identityContext.getIdentifiedApplication().getApplicationID());

		if (claimsSet != null) {
			for (Claim<?> claim : claimsSet.getClaims().values()) {
				if (!isReservedClaim(claim)) {
					generatedClaimsSet.withClaim(claim);
				}
			}
		}

		List<String> aud = getAudienceClaim(localJWT, claimsSet, identityContext.getIdentifiedApplication().getApplicationID());
		// A lone audience is written as a plain string and several as an array. For example, app
		// "A1" with no configured or requested audience gives aud "A1". Adding a configured
		// audience "gw" gives ["A1","gw"].
		if (aud.size() == 1) {
			generatedClaimsSet.withClaim("aud", aud.get(0));
		} else {
			generatedClaimsSet.withArrayClaim("aud", aud.toArray(new String[aud.size()]));
		}

		// Only adds exp when none is present; reserved-claim filtering above means the caller's
		// exp is not carried over.
		if (generatedClaimsSet.getClaim("exp") == null) {
			final Date expiry = getExpiryDateFromJwtConfig(now, localJWT.getTokenGeneratorConfig().getExpiry());
			// The JWT exp claim is in epoch seconds, hence the division of the millisecond time by
			// 1000.
			generatedClaimsSet.withClaim("exp", expiry.getTime() / 1000);
		}

		return new JWTServiceOutput(generateJWT(generatedClaimsSet, localJWT, privateKeySupplier),
				(getExpiryDateFromJwtConfig(now, localJWT.getTokenGeneratorConfig().getExpiry()).getTime() - now.getTime()) / 1000);
	}

	/**
	 * To get aud claim from user input, JWT config and app info
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<String> getAudienceClaim(AuthServerAlias localJWT, ClaimsSet inputClaims, String appId)
	{
		// The order is app ID, then the configured audience, then the caller's aud values.
		// Duplicates are kept.
		List<String> audienceList = new ArrayList<>();
		audienceList.add(appId);

		//Add audience from JWT config to aud
		if (!StringUtils.isBlank(localJWT.getTokenGeneratorConfig().getAudience())) {
			audienceList.add(localJWT.getTokenGeneratorConfig().getAudience());
		}

		if (inputClaims == null) {
			return audienceList;
		}

		Claim<?> aud = inputClaims.getClaim("aud");

		if (aud == null) {
			return audienceList;
		}

		// Only a String or a Collection value is used; any other aud value type is ignored. Null
		// elements of a collection are skipped.
		Object cv = aud.getClaimValue();
		if (cv instanceof String) {
			audienceList.add(cv.toString());
		} else if (cv instanceof Collection) {
			Collection<?> cvl = (Collection<?>) cv;

			for (Object o : cvl) {
				if (o != null) {
					audienceList.add(o.toString());
				}
			}
		}

		return audienceList;
	}

	@Path(value = "/security/getJsonWebToken", operations = @ApiOperation(
			httpMethod = "POST",
			nickname = "getJsonWebToken-New",
			value = "This method can be used to generate JWT with the given claims for the identified application. "
					+ " API Gateway will first try to identify the application based on identifiers such as API Key, "
					+ "OAuth token, ip address etc (as defined in the Application) and then generates a JWT token for that "
					+ "application with the claims (custom) submitted in the request.\n\n"
					+ "This method is different from /jwt/getJsonWebToken which is defined in API Gateway JWT service. With "
					+ "/jwt/getJsonWebToken, API Gateway generates JWT token for the authenticated user with default claims\n",
					consumes = "application/json",
					produces = "application/json",
					params = {
							@Parameter(
									value = "This parameter describes the request payload of an application that is to be created in API Gateway.",
									name = "body",
									required = true,
									paramType = "body",
									dataType = "com.zallador.apigateway.is.internalapi.jwt.GetJWTService$JWTServiceInput")
					},
					responses = {
							@ApiResponse(
									code = 200,
									message = "This status code indicates that a JWT has been successfully created.",
									response = GetJWTService.JWTServiceOutput.class
									),
							@ApiResponse(
									code = 400,
									message = "This status code indicates that jwt cannot be generated due to the reason specified in the response"
									),
							@ApiResponse(
									code = 401,
									message = "This status code indicates that either user didn't provide right credentials or user doesn't "
											+ "have required privileges to access this API."
									),
							})
			)

	@Override public JWTServiceOutput executeService(JWTServiceInput input, IdentityContext identityContext, SupplierContext context)
	{
		LOG_RES.logger().traceString(() -> "Generating JWT for application: " + identityContext.getIdentifiedApplication().getApplicationID());

		// The signing settings come from the alias registered under the name "local" in the alias
		// manager bean.
		final AliasManager aliasManager = (AliasManager)BeanConfigUtil.getInstance().getBean("aliasManager");
		final AuthServerAlias localJWT=  (AuthServerAlias)aliasManager.getAlias("local");

		return executeService(input, identityContext, localJWT, getISPrivateKeySupplier(localJWT));
	}

	public static Supplier<PrivateKey> getISPrivateKeySupplier(AuthServerAlias localJWT) {
		// The key is read from the IS keystore each time the supplier is called, not when the
		// supplier is created. A keystore failure is rethrown as IllegalStateException.
		return () -> {
			try {
				return ISKeyStoreManager.getInstance().getPrivateKeyEntry(localJWT.getSslConfig().getKeyStoreAlias(), localJWT.getSslConfig().getKeyAlias()).getPrivateKey();
			} catch (ServerException e) {
				LOG_RES.logger().debugString("Exception while generating JWT " + e.getMessage());
				throw new IllegalStateException("Unable to load private key for JWT signing: " + e.getMessage(), e);
			}
		};
	}

	/**
	 * Check whether the claim is reserved
	 */
	private boolean isReservedClaim(Claim<?> claim)
	{
		// A null claim counts as reserved, so the copy loop skips it.
		if (claim == null) {
			return true;
		}

		// sub, iss and exp are set by the service itself. aud is not listed here, because
		// getAudienceClaim merges it separately.
		if ("sub".equals(claim.getClaimName())
				|| "iss".equals(claim.getClaimName()) || "exp".equals(claim.getClaimName())) {
			return true;
		}

		return false;
	}

	/**
	 * Requires an issuer, a key alias, a keystore alias and a signing algorithm. Audience and
	 * expiry are optional and have fallbacks elsewhere.
	 */
	private static boolean validJWTConfig(AuthServerAlias localAlias)
	{
		if (localAlias == null) {
			return false;
		}

		if (localAlias.getLocalIntrospectionConfig() == null || Strings.isEmpty(localAlias.getLocalIntrospectionConfig().getIssuer())) {
			return false;
		}

		if (localAlias.getSslConfig() == null || Strings.isEmpty(localAlias.getSslConfig().getKeyAlias())) {
			return false;
		}

		if (localAlias.getSslConfig() == null || Strings.isEmpty(localAlias.getSslConfig().getKeyStoreAlias())) {
			return false;
		}

		if (localAlias.getTokenGeneratorConfig() == null || Strings.isEmpty(localAlias.getTokenGeneratorConfig().getAlgorithm())) {
			return false;
		}

		return true;
	}

	/**
	 *  Generate the JWT using the JWT config
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static SignedJWT generateJWT(ClaimsSet claimsSet, AuthServerAlias localJWT, Supplier<PrivateKey> privateKeySupplier)
	{
		// Repeated here because this public static method can be called without going through
		// executeService.
		if (!validJWTConfig(localJWT)) {
			LOG_RES.logger().debugString("JWT Configuration is incomplete");
			String localizedMessage = LOG_RES.getLocalizedMessage("0150.0402");
			throw new IllegalStateException(localizedMessage);
		}

		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder();

		if (claimsSet != null) {
			for (Claim claim : claimsSet.getClaims().values()) {
				builder.claim(claim.getClaimName(), claim.getClaimValue());
			}
		}

		final Date now = new Date();

		// Set after the copy loop, so the configured issuer and the current time replace any iss
		// or iat already in the claims set.
		builder.issuer(localJWT.getLocalIntrospectionConfig().getIssuer());
		builder.issueTime(now);

		JWTClaimsSet outputClaims = builder.build();

		// The algorithm name is taken as-is from configuration, and the key alias doubles as the
		// header's key ID.
		JWSAlgorithm algorithm = new JWSAlgorithm(localJWT.getTokenGeneratorConfig().getAlgorithm(), Requirement.REQUIRED);
		JWSHeader jwsHeader = new JWSHeader.Builder(algorithm).keyID(localJWT.getSslConfig().getKeyAlias()).build();

		PrivateKey privateKey = null;

		try {
			// Exceptions from the supplier, such as the IllegalStateException from
			// getISPrivateKeySupplier, are not caught here and reach the caller unchanged.
			privateKey = privateKeySupplier.get();
			SignedJWT signedJWT = new SignedJWT(jwsHeader, outputClaims);
			final JWSSigner signer = new RSASSASigner(privateKey);
			signedJWT.sign(signer);

			return signedJWT;
		} catch (JOSEException e) {
			LOG_RES.logger().debugString("Exception while generating JWT " + e.getMessage());
			throw new IllegalStateException("Unable to sign JWT: " + e.getMessage(), e);
		}
	}

	@Override public Class<JWTServiceInput> getInputClass()
	{
		return JWTServiceInput.class;
	}

	/**
	 *  To get expire date for jwt token based on local jwt configuration
	 */
	public static Date getExpiryDateFromJwtConfig(Date now, long expiry)
	{
		// The configured expiry is in minutes, and zero or negative falls back to 60. For example,
		// expiry 15 adds 15 * 60 * 1000 = 900000 ms to now.
		if (expiry <= 0) {
			expiry = 60; //default expire time
		}

		Date expiryDate = new Date(now.getTime() + (expiry * 1000 * 60));
		return expiryDate;
	}

	public String getDescription()
	{
		return "GetJsonWebToken Service";
	}

	@Override
	public String getApiId() {
		return "getJsonWebToken";
	}

	@Override
	public String getApiName() {
		return "getJsonWebToken";
	}

	/**
	 * Jackson builds instances through the nested Builder, using withClaimsSet for the claimsSet
	 * property.
	 */
	@JsonDeserialize(builder = JWTServiceInput.Builder.class)
	public static class JWTServiceInput implements InternalService.InternalServiceRequest
	{

		@ApiModelProperty(name = "claimsSet", value = "key value pairs in the form of json map", dataType = "java.util.Map")
		private final ClaimsSet claimsSet;

		public JWTServiceInput(ClaimsSet claimsSet) {
			// A missing claims set becomes an empty one, so getClaimsSet never returns null for
			// objects built through this constructor.
			this.claimsSet = claimsSet != null ? claimsSet : ClaimsSet.buildFrom(new HashMap<String, Object>());
		}

		public ClaimsSet getClaimsSet() {
			return claimsSet;
		}

		@JsonPOJOBuilder
		public static class Builder
		{
			private ClaimsSet claimsSet;

			public Builder withClaimsSet(ClaimsSet claimsSet) {
				this.claimsSet = claimsSet;
				return this;
			}

			public JWTServiceInput build()
			{
				return new JWTServiceInput(claimsSet);
			}
		}
	}

	public static class JWTServiceOutput implements InternalService.InternalServiceResponse {

		@ApiModelProperty(name = "accessToken", value = "generated jwt token")
		private final SignedJWT signedJWT;

		@ApiModelProperty(name = "expiresIn", value = "token expiry")
		private final long expiresIn;

		@ApiModelProperty(name = "tokenType", value = "type of this token")
		private String tokenType;

		public JWTServiceOutput(SignedJWT signedJWT, long expiresIn) {
			this.expiresIn = expiresIn;
			this.signedJWT = signedJWT;
		}

		public String getAccessToken() {
			// Serializes the signed token into its compact string form on every call. A null token
			// would throw here.
			return this.signedJWT.serialize();
		}

		public long getExpiresIn() {
			return expiresIn;
		}

		public String getTokenType() {
			// The token type is fixed as "Bearer" regardless of the stored field.
			return "Bearer";
		}
	}

}
