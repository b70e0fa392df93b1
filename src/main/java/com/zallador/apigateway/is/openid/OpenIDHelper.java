package com.zallador.apigateway.is.openid;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.proc.JWSVerifierFactory;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.SignedJWT;
import com.zallador.apigateway.api.model.alias.OpenIDGrantType;
import com.zallador.apigateway.api.model.alias.OpenIDProviderAlias;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.is.oidc.IdProviderCommunicator;
import com.zallador.is.oidc.IdProviderHelper;
import com.zallador.is.oidc.OpenIDRedirectionException;
import com.zallador.is.oidc.ThirdPartyAuthRequiredException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.JSONCoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Contains helper methods to implement OpenID Connect flows.
 */
public class OpenIDHelper {

	private static PGLoggingResources LOG_RES = new PGLoggingResources(OpenIDHelper.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * Each provider alias name maps to its JWKS keys, with kid as the key and the JWK JSON as the
	 * value. The outer map is concurrent, and each inner map is replaced whole rather than
	 * modified.
	 */
	private static ConcurrentHashMap<String, HashMap<String, String>> providerPublickeyMap = new ConcurrentHashMap<>();
	
	// standard claims names, consolidating all expected claims:
	// id_token and userinfo sets
	public static final String ISSUER = "iss";
	public static final String SUBJECT = "sub";
	public static final String EXPIRE_TIME = "exp";
	public static final String ISSUE_TIME = "iat";
	public static final String NOT_BEFORE_DATE = "nbf";
	public static final String AUDIENCE = "aud";
	public static final String PRINCIPAL = "prn";
	public static final String JWTID = "jti";
	public static final String TYPE = "typ";
	// OIDC-SPECIFIC
	public static final String AUTH_PARTY = "azp";
	public static final String ASSERTED_CLAIM_VALUE = "acr";
	public static final String MAX_AGE = "max_age";
	public static final String AUTH_TIME = "auth_time";

	/**
	 * Retrieves and returns the active {@link OpenIDProviderAlias} alias
	 * @return active {@link OpenIDProviderAlias} alias
	 */
	public static OpenIDProviderAlias searchForActiveOpenIDProvider() {
		String activeOpenIDProvider = (String) Utils.getConfigurationPropertyValue("extended",
				"pg_Active_OpenID_Provider");

		// An unset or empty property means no active provider, and the caller receives null.
		if (StringUtils.isEmpty(activeOpenIDProvider)) {
			return null;
		}

		AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
		// The alias is cast through Object to OpenIDProviderAlias; an alias of another type raises
		// ClassCastException.
		return (OpenIDProviderAlias) (Object) aliasManager.getAliasById(activeOpenIDProvider);

	}

	/**
	 * Creates and returns the callback URL.
	 *
	 * @param openIDProviderAlias
	 *            OpenID Provider alias
	 * @return callback URL built
	 */
	public static String buildOpenIDCallbackURL(OpenIDProviderAlias openIDProviderAlias) {
		// The host is used exactly as configured. For example, host "h" and port 5555 give
		// "h:5555/rest/pub/apigateway/openid/openIDCallback". This URL must match the redirect_uri
		// sent in the authorization request.
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(openIDProviderAlias.getRedirectionEndpointHost());
		urlBuilder.append(":").append(openIDProviderAlias.getRedirectionEndpointPort());

		urlBuilder.append("/rest/pub/apigateway/openid/openIDCallback");

		return urlBuilder.toString();
	}

	/**
	 * Builds and returns the service inputs required to fetch the ID Token.
	 *
	 * @param openIDProviderAlias
	 *            OpenID Provider alias
	 * @param authCode
	 *            Authorization code
	 * @return service inputs for fetching ID Token
	 * @throws Exception
	 *             generic exception
	 */
	public static Object[][] buildIdTokenRequestInputs(OpenIDProviderAlias openIDProviderAlias, String authCode)
			throws Exception {

		LOG_RES.logger().debugString("Building authentication request to fetch the ID token");

		Object[][] inputs = null;
		// For grant types other than authorization_code the method returns null, and callers must
		// handle that.
		if (openIDProviderAlias.getOpenIDGrantType() == OpenIDGrantType.authorization_code) {
			StringBuilder body = new StringBuilder();

			body.append("grant_type=authorization_code");
			body.append("&code=").append(URLEncoder.encode(authCode, "UTF-8"));

			String openIDCallbackURL = buildOpenIDCallbackURL(openIDProviderAlias);
			LOG_RES.logger().traceString("OpenID redirection endpoint " + openIDCallbackURL);
			body.append("&redirect_uri=").append(URLEncoder.encode(openIDCallbackURL, "UTF-8"));

			LOG_RES.logger().debugString(() -> "Authentication request body " + body.toString());

			String apiGatewayCharsetEncoding = Utils.getAPIGatewayCharsetEncoding();
			// The client secret is stored Base64 encoded on the alias and is decoded with the
			// gateway charset before use.
			String decodedClientSecret = new String(Base64.getDecoder()
					.decode(openIDProviderAlias.getClientSecret().getBytes(apiGatewayCharsetEncoding)),
					apiGatewayCharsetEncoding);

			// With client_secret_basic the credentials go in the Authorization header, and with
			// client_secret_post they go in the form body. Any other mode leaves inputs null.
			switch (openIDProviderAlias.getOpenIDTokenEndpointAuthMode()) {
			case client_secret_basic:
				inputs = new Object[][] { { "url", openIDProviderAlias.getTokenEndpoint() }, { "method", "post" },
						{ "loadAs", "bytes" },
						{ "data", IDataFactory.create(new String[][] { { "string", body.toString() } }) },
						{ "auth", IDataFactory.create(new Object[][] { { "type", "BASIC" },
								{ "user", openIDProviderAlias.getClientId() }, { "pass", decodedClientSecret } }) },
						{ "headers", IDataFactory
								.create(new String[][] { { "Content-type", "application/x-www-form-urlencoded" } }) } };
				break;
			case client_secret_post:
				body.append("&client_id=").append(URLEncoder.encode(openIDProviderAlias.getClientId(), "UTF-8"));
				body.append("&client_secret=").append(URLEncoder.encode(decodedClientSecret, "UTF-8"));

				inputs = new Object[][] { { "url", openIDProviderAlias.getTokenEndpoint() }, { "method", "post" },
						{ "loadAs", "bytes" },
						{ "data", IDataFactory.create(new String[][] { { "string", body.toString() } }) },
						{ "headers", IDataFactory
								.create(new String[][] { { "Content-type", "application/x-www-form-urlencoded" } }) } };

				break;
			}

		}

		return inputs;
	}

	/**
	 * Fetches and loads the Authentication provider/IdP public keys (JWKS).
	 * 
	 * @param openIDProviderAlias
	 *            OpenID Provider alias
	 * @throws Exception
	 *             generic exception
	 */
	public static void loadProviderPublicKeyMap(OpenIDProviderAlias openIDProviderAlias) throws Exception {
		Object[][] inputs = { { "url", openIDProviderAlias.getJwksUri() }, { "method", "get" }, { "loadAs", "bytes" } };

		IData request = IDataFactory.create(inputs);
		IData response = Service.doInvoke("pub.client", "http", request);

		IDataMap responseMap = new IDataMap(response);
		String statusStr = (String) responseMap.getNested("header", "status");

		// A missing status header makes parseInt throw NumberFormatException, which is not wrapped
		// here.
		int status = Integer.parseInt(statusStr);

		OpenIDRedirectionException ex = null;
		if (status < 200 || status > 299) {
			// non 2xx value, failed to get the provider public keys
			String reason = (String) responseMap.getNested("header", "statusMessage");
			String errDesc = IdProviderHelper.formatMessage("ISS.0019.7036",
					new Object[] { "jwks_uri", Integer.valueOf(status), reason });
			ex = IdProviderCommunicator.createException("401", "Unauthorized",
					"invalid_grant", errDesc, null);
			throw ex;
		}

		// verify the content-type of the JWKS response
		String contentType = getContentType(responseMap);
		// A response with no Content-type header is accepted; only a declared type other than JSON
		// or JWK set JSON is rejected.
		if (contentType != null && !contentType.startsWith("application/json")
				&& !contentType.startsWith("application/jwk-set+json")) {
			String errDesc = IdProviderHelper.formatMessage("ISS.0019.7033", new Object[] { "jwks_uri", contentType });
			ex = IdProviderCommunicator.createException("401", "Unauthorized",
					"invalid_grant", errDesc, null);
			throw ex;
		}

		IData idPKeys = getJSONResponseContent(response);
		IDataMap idPKeyMap = new IDataMap(idPKeys);
		IData[] keys = idPKeyMap.getAsIDataArray("keys");
		if (keys == null || keys.length == 0) {
			String errDesc = IdProviderHelper.formatMessage("ISS.0019.7034", new Object[0]);
			ex = IdProviderCommunicator.createException("401", "Unauthorized",
					"invalid_grant", errDesc, null);
			throw ex;
		}


			// Each JWK is stored re-encoded as JSON text keyed by kid, so that getPublicKey can
			// hand it to RSAKey.parse.
			JSONCoder jcoder = new JSONCoder();
			HashMap<String, String> localMap = new HashMap<>();
			for (IData key : keys) {
				IDataMap keyMap = new IDataMap(key);
				String kid = keyMap.getAsNonEmptyString("kid");
				String jwk = new String(jcoder.encodeToBytes(Values.use(key)), Utils.getAPIGatewayCharsetEncoding());
				localMap.put(kid, jwk);
			}

			// The whole key map for the alias is replaced rather than merged, so keys the provider
			// dropped disappear from the cache. If two keys share a kid, the later one wins.
			providerPublickeyMap.put(openIDProviderAlias.getName(), localMap);
	}

	/**
	 * Extracts and returns the content type from HTTP Response IData.
	 * 
	 * @param responseMap
	 *            HTTP Response IData
	 * @return response content type
	 */
	public static String getContentType(IDataMap responseMap) {
		String contentType = null;
		IData hdr = (IData) responseMap.getNested("header", "lines");
		IDataMap hdrMap = new IDataMap(hdr);

		// The header name is matched without regard to case. If several keys match, the last one
		// wins; with none, the result is null.
		for (String key : hdrMap.keySet()) {
			if (("Content-type").equalsIgnoreCase(key)) {
				contentType = hdrMap.getAsNonEmptyString(key);
			}
		}
		return contentType;
	}

	/**
	 * Extracts and returns the JSON formatted content from HTTP Response IData.
	 *
	 * @param response
	 *            HTTP Response IData
	 * @return response content in IData format or in other words, "JSON Response
	 *         Object"
	 * @throws InvalidDatatypeException Invalid Datatype exception
	 * @throws IOException I/O exception
	 */
	public static IData getJSONResponseContent(IData response) throws InvalidDatatypeException, IOException {
		IData tokenData = null;
		if (response != null) {
			IDataMap data = new IDataMap(response);
			byte[] bytes = (byte[]) data.getNested("body", "bytes");
			JSONCoder coder = new JSONCoder();
			Values tokenValues = coder.decodeFromBytes(bytes);
			tokenData = tokenValues.getIData();
		}
		return tokenData;
	}

	/**
	 * Sets the appropriate error response returns from the OpenID provider.
	 *
	 * @param redirEx
	 *            OpenIDRedirectionException
	 * @throws ServiceException
	 *             Service exception
	 */
	public static void setErrorResponse(OpenIDRedirectionException redirEx) throws ServiceException {

		// The status defaults to 401 when the exception does not carry one.
		if (redirEx.getStatusCode() == null) {
			redirEx.setStatusCode("401");
		}

		if (redirEx.getReasonPhrase() == null) {
			HTTPServerUtil.setResponseStatus(redirEx.getStatusCode());
		} else {
			HTTPServerUtil.setResponseStatus(redirEx.getStatusCode(), redirEx.getReasonPhrase());
		}

		if (redirEx.getHeaders() != null) {
			String[][] hdrs = redirEx.getHeaders();
			InvokeState state = InvokeState.getCurrentState();
			// Response headers are set only when the current invocation runs under an HTTP
			// ProtocolState; otherwise they are silently skipped.
			if (state != null) {
				ProtocolInfoIf protocolInfo = state.getProtocolInfoIf();
				if (protocolInfo instanceof ProtocolState) {
					ProtocolState protocolState = (ProtocolState) protocolInfo;
					for (int i = 0; i < hdrs.length; i++) {
						protocolState.setResponseFieldValue(hdrs[i][0], hdrs[i][1]);
					}
				}
			}
		}

		if (StringUtils.isNotEmpty(redirEx.getBody())) {

			// The form-encoded body is rewritten as a flat JSON object. For example,
			// "error=a&error_description=b" becomes {"error":"a","error_description":"b"}. Each
			// part is quoted, the trailing colon after the value is removed, and the final comma
			// is replaced by the closing brace.
			StringBuilder sb = new StringBuilder();
			String[] arr1 = redirEx.getBody().split("&");
			if (arr1.length > 0) {
				sb.append("{");
				for (String tmp1 : arr1) {
					String[] arr2 = tmp1.split("=");
					for (String tmp2 : arr2) {
						sb.append("\"").append(tmp2).append("\":");
					}
					sb.deleteCharAt(sb.length() - 1);
					sb.append(",");
				}
				sb.deleteCharAt(sb.length() - 1);
				sb.append("}");
			}

			IData in = IDataFactory.create(
					new Object[][] { { "responseString", sb.toString() }, { "contentType", "application/json" } });

			try {
				Service.doInvoke("pub.flow", "setResponse", in);
			} catch (Exception e) {
				Server.logError(e);
				throw new ServiceException(e);
			}
		}
	}
	
	/**
	 * Processes, validates and returns a token. If a token fails to pass
	 * validation, an OpenIDRedirectionException will be thrown.
	 *
	 * @param token JSON OAuth token to be validated
	 * @param providerAlias provider providerAlias
	 * @param idToken specifies whether the token to be processed is an ID Token
	 * (true), or a UserInfo Token (false)
	 * @return token after processing
	 * @throws OpenIDRedirectionException an OpenIDException already formatted
	 * for the WWW-Authenticate response header and status code
	 */
	public static IData processIDToken(String token, OpenIDProviderAlias providerAlias, boolean idToken) throws OpenIDRedirectionException {
		LOG_RES.logger().debugString("Validate the id_token");
		IData data = IDataFactory.create();

		JWT jwt = null;

		//verify the signature first
		verifyRSASign(token, providerAlias, idToken);
		try {
			jwt = JWTParser.parse(token);
		} catch (Exception e) {
			throw new OpenIDRedirectionException(e);
		}
		Base64URL[] parts = jwt.getParsedParts();
		String[] jsonParts = new String[parts.length];
		if (parts.length <= 0) {
			String errDesc = IdProviderHelper.formatMessage("ISS.0019.7020", new Object[] { idToken ? "ID Token" : "UserInfo Token",
					providerAlias.getName() });
			OpenIDRedirectionException ex = IdProviderCommunicator.createException("401",
					"Unauthorized", "server_error", errDesc, (String) null);
			throw ex;
		}
		for (int t = 0; t < parts.length; t++) {
			// Each parsed part is Base64URL text, and only index 1, the claims set, is turned into
			// IData; the header and signature parts are decoded but not used further.
			jsonParts[t] = com.wm.util.Base64.decodeUTF8(parts[t].toJSONString());
			if (t == 1) { // the second part holds the claims set
				data = convertTokenToIData(jsonParts[t], idToken);
			}
		}
		
		try {
		if (idToken) {
			validateIDToken(data, providerAlias); 
		} else {
			validateUserInfoToken(data, providerAlias);
		}
		}
		catch (OpenIDRedirectionException ore) {
			throw ore;
		}
		catch (Throwable th) {
			throw new OpenIDRedirectionException(th);
		}
		
		return data;
	}

	/**
	 * Converts a string representation of a JSON token to an IData
	 * representation, using the IDataJSONCoder.
	 * 
	 * @param tokenStr string representation of token
	 * @param idToken specifies whether the token is an ID Token (true), or a
	 * UserInfo Token (false)
	 * @return token converted to IData
	 * @throws OpenIDRedirectionException an OpenIDException already formatted
	 * for the WWW-Authenticate response header and status code
	 */
	private static IData convertTokenToIData(String tokenStr, boolean idToken) throws OpenIDRedirectionException {
		if (tokenStr == null) {
			return null;
		}
		IData d = null;
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(
					tokenStr.getBytes(Utils.getAPIGatewayCharsetEncoding()));
			d = new IDataJSONCoder().decode(is);
			return d;
		} catch (Exception e) {
			throw createTokenProcessingException(e, idToken, "ISS.0019.7038");
		} 
	}

	/**
	 * Verify the signature of the token
	 * @param token the token
	 * @param providerAlias providerAlias
	 * @param idToken id token
	 * @return true if verified successfully; false otherwise
	 * @throws OpenIDRedirectionException an OpenIDException already formatted
	 * for the WWW-Authenticate response header and status code
	 */
	public static boolean verifyRSASign(String token, OpenIDProviderAlias providerAlias, boolean idToken) throws OpenIDRedirectionException {
		LOG_RES.logger().debugString("Verifying the RSA sign");
		SignedJWT jwsObject = null;
		boolean sigVerified = false;
		// This check sits outside the try block, so a null alias raises a plain
		// IllegalArgumentException rather than an OpenIDRedirectionException.
		if (providerAlias == null) {
			String err = LOG_RES.newMessage("0300.0167").getMessage();
			throw new IllegalArgumentException(err);
		}
		if (token != null && token.length() != 0) {
			try {
				jwsObject = SignedJWT.parse(token);
				String trustStoreAlias = providerAlias.getTrustStoreAlias();
				if (StringUtils.isNotEmpty(providerAlias.getJwksUri())) {
					
					RSAKey rsaKey = getPublicKey(providerAlias, jwsObject.getHeader().getKeyID(), idToken);
					RSASSAVerifier verifier = new RSASSAVerifier(rsaKey);
					sigVerified = jwsObject.verify(verifier);
				}

				// Trust store certificates are tried only when the JWKS check did not verify the
				// token. A certificate whose key type does not fit the header algorithm raises an
				// exception, which is logged before the next certificate is tried.
				if (!sigVerified && StringUtils.isNotEmpty(trustStoreAlias)) {
					Certificate[] trustedCertifcates = ISKeyStoreManager.getInstance()
							.getTrustedCertifcates(trustStoreAlias);
					for (Certificate certificate : trustedCertifcates) {

						JWSVerifierFactory verifierFactory = new DefaultJWSVerifierFactory();
						try {
							JWSHeader header = jwsObject.getHeader();
							JWSVerifier verifier = verifierFactory.createJWSVerifier(header, certificate.getPublicKey());
							sigVerified = jwsObject.verify(verifier);
							if (sigVerified) {
								break;
							}
						} catch (Exception e) {
							sigVerified = false;
							LOG_RES.logger().errorStackTrace(e.getMessage(), e);
						}
					}
				}

				// The method never returns false; every failed verification throws, so callers can
				// rely on a normal return meaning verified.
				if (!sigVerified) {
					throw createTokenProcessingException(null, idToken, "ISS.0019.7006");
				}

			} catch (OpenIDRedirectionException ore) {
				throw ore;
			} catch (Throwable t) {
				throw new OpenIDRedirectionException(t);
			}
		} else {
			throw createTokenProcessingException(null, idToken, "ISS.0019.7016");
		}
		return sigVerified;
	}

	/**
	 * Validates the claims of an ID Token returned by the provider.
	 * 
	 * @param token ID Token returned by the provider
	 * @param providerAlias provider providerAlias
	 * @throws OpenIDRedirectionException an OpenIDException already formatted for
	 * for the WWW-Authenticate response header and status code
	 * @throws ThirdPartyAuthRequiredException declared for re-authentication cases
	 */
	public static void validateIDToken(IData token, OpenIDProviderAlias providerAlias)
			throws OpenIDRedirectionException, ThirdPartyAuthRequiredException {
		IDataMap tok = new IDataMap(token);

		Object issuer = tok.get(ISSUER); // required
		Object audience = tok.get(AUDIENCE); // could be a String[]
		Object authparty = tok.get(AUTH_PARTY); // required with many aud values
		Object expiretime = tok.get(EXPIRE_TIME); // required
		Object issuetime = tok.get(ISSUE_TIME); // required
		Object maxage = tok.get(MAX_AGE); // required if one was in auth request
		Object authtime = tok.get(AUTH_TIME); // required if max age is present

		String clientid = providerAlias.getClientId();

		String[] subs;
		String msg;

		// Compare the iss (issuer) Claim value to the identifier URL of the
		// Authorization Server which issued the ID Token
		if (!validate(issuer, providerAlias.getIssuer())) {

			msg = IdProviderHelper.formatMessage("ISS.0019.7007", new Object[] { getValue(issuer) });
			throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
		}

		// The aud (audience) Claim must contain the client id
		if (!validate(audience, clientid)) {

			msg = IdProviderHelper.formatMessage("ISS.0019.7008", new Object[] { getValue(audience) });
			throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
		}

		// A single audience passes without azp. An array with more than one audience also needs
		// azp, and when azp is present it must equal the client id.
		if (audience instanceof String[] && ((String[]) audience).length > 1 && authparty == null) {

			// If the ID Token contains multiple audiences, the Client SHOULD
			// verify that an azp Claim is present
			msg = IdProviderHelper.formatMessage("ISS.0019.7009", new Object[] { getValue(audience) });
			throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
		}

		if (authparty != null) {
			if (!validate(authparty, clientid)) {

				subs = new String[] { getValue(authparty), clientid };
				msg = IdProviderHelper.formatMessage("ISS.0019.7010", (Object[]) subs);
				throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
			}
		}

		// Ensure current time is BEFORE the expiration listed in the token
		long curtime = System.currentTimeMillis();
		// Claims are in seconds and are compared in milliseconds. A missing or unparsable exp
		// converts to -1, so the token is always treated as expired.
		long exptime = convertTime(expiretime);
		if (curtime > exptime) {

			subs = new String[] { (new Date(exptime)).toString(), (new Date(curtime)).toString() };
			msg = IdProviderHelper.formatMessage("ISS.0019.7011", (Object[]) subs);
			throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
		}

		// if a max age is configured on the provider alias, verify that the
		// time elapsed since the token was issued does not exceed it
		if (StringUtils.isNotEmpty(providerAlias.getMaxAge())) {
			// The alias max age is in seconds; "300" becomes 300000 ms. An iat later than now
			// gives a negative age, which is rejected. A missing iat converts to -1, which makes
			// the age the current time plus 1 ms.
			long tokenage = (Long.parseLong(providerAlias.getMaxAge())) * 1000;
			if (tokenage > 0) {

				long toktime = convertTime(issuetime);
				long tokdur = curtime - toktime;
				if (tokdur < 0 || tokdur > tokenage) {

					subs = new String[] { (new Date(toktime)).toString(), (new Date(curtime)).toString(),
							Long.toString(tokenage / 1000) };
					msg = IdProviderHelper.formatMessage("ISS.0019.7012", (Object[]) subs);
					throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
				}
			}
		}

		if (maxage != null) {

			if (authtime == null) {

				msg = IdProviderHelper.formatMessage("ISS.0019.7014", (Object[]) null);
				throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
			}
			// The max_age claim goes through convertTime like a timestamp, so both sides of the
			// comparison are in milliseconds. For example, a max_age of 600 allows 600000 ms since
			// auth_time.
			long age = convertTime(maxage);
			long atime = convertTime(authtime);
			long authdur = curtime - atime;
			if (authdur > age) {

				subs = new String[] { getValue(maxage), (new Date(atime)).toString(), (new Date(curtime)).toString() };
				msg = IdProviderHelper.formatMessage("ISS.0019.7015", (Object[]) subs);
				throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
			}
		}
	}

	/**
	 * Validates a UserInfo Token, from the UserInfo Endpoint.
	 *  
	 * @param token UserInfo Token returned by the provider
	 * @param providerAlias provider providerAlias
	 * @throws OpenIDRedirectionException an OpenIDException already formatted
	 * for the WWW-Authenticate response header and status code
	 */
	public static void validateUserInfoToken(IData token, OpenIDProviderAlias providerAlias) 
			throws OpenIDRedirectionException {
		IDataMap tok = new IDataMap(token);
		
		// sub is mandatory. iss and aud are checked only when present and non-empty.
		String sub = tok.getAsNonEmptyString(SUBJECT);
		String iss, aud;
		String msg;
		String[] subs;
		if (sub == null) {
			
			msg = IdProviderHelper.formatMessage("ISS.0019.7025", new Object[] { null });
			throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
		}
		
		iss = tok.getAsNonEmptyString(ISSUER);
		if (iss != null && !validate(iss, providerAlias.getIssuer())) {
		
			 subs = new String[] { getValue(iss), providerAlias.getIssuer() };
			 msg = IdProviderHelper.formatMessage("ISS.0019.7026", (Object[]) subs);
			 throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
		}
		
		// aud is read as a single string here, whereas the ID token path also accepts an array.
		aud = tok.getAsNonEmptyString(AUDIENCE);
		if (aud != null)  {
			
			String clientid = providerAlias.getClientId();
			if (!validate(aud, clientid)) {
				
				subs = new String[] { getValue(aud), clientid };
				msg = IdProviderHelper.formatMessage("ISS.0019.7027", (Object[]) subs);
				throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", msg, null);
			}
		}
	}

	/**
	 * Extract the public key for the provider from the known list or if not found, by fetching it using the jwks_uri of the provider
	 * @param providerAlias providerAlias
	 * @param keyId the key id of the public key to extract
	 * @param idToken id token
	 * @return the RSAKey of the public key
	 * @throws Exception generic exception
	 */
	private static RSAKey getPublicKey(OpenIDProviderAlias providerAlias,  String keyId, boolean idToken) throws Exception {
		String providerAliasName = providerAlias.getName();
		HashMap<String, String> map = providerPublickeyMap.get(providerAliasName);
		// Keys are cached per alias name, and the first use for an alias fetches the JWKS.
		if (map == null) {
			loadProviderPublicKeyMap(providerAlias);
			map = providerPublickeyMap.get(providerAliasName);
			
		}
		// A token header without a kid cannot be matched against the cache, so it is rejected with
		// 7039.
		if (keyId==null || map== null) {
			throw createTokenProcessingException(null, idToken, "ISS.0019.7039");
		}
		String message = IdProviderHelper.formatMessage("ISS.0019.7040", new Object[] { keyId, providerAliasName });
		try {
				// An unknown kid triggers one full reload of the provider's JWKS, which picks up
				// rotated keys. If the kid is still absent after that, the request fails with the
				// 7040 message.
				String jwt = map.get(keyId);
				if (jwt == null) {
					loadProviderPublicKeyMap(providerAlias);
					jwt = providerPublickeyMap.get(providerAliasName).get(keyId);
				}
				if (jwt == null) {
					throw IdProviderCommunicator.createException("401", "Unauthorized", "server_error", message, null);
				}
				return RSAKey.parse(jwt);
		} catch (Exception e) {
			throw IdProviderCommunicator.createException(e, "401", "Unauthorized", "server_error", message, null);
		}
	}

	/**
	 * Creates and returns a token processing exception
	 * used by the helper functions to validate the token claims
	 * and generate the appropriate OpenIDRedirectionException.
	 *
	 * @param t Throwable
	 * @param idToken specifies whether the token to be processed is an ID Token
	 * (true), or a UserInfo Token (false)
	 * @param code exception message code
	 * @return created exception
	 */
	private static OpenIDRedirectionException createTokenProcessingException(Throwable t, boolean idToken, String code) {

		String tkn = idToken ? "ID Token" : "UserInfo Token";
		String msg = IdProviderHelper.formatMessage(code, new Object[] { tkn });
		return IdProviderCommunicator.createException(t, "401", "Unauthorized", "server_error", msg, null);
	}

	/**
	 * Returns true if the claim equals the value, or if the claim is an array
	 * containing the value. Returns false if either is null.
	 * 
	 * @param claim Object
	 * @param value String
	 * @return true or false
	 */
	private static boolean validate(Object claim, String value) {

		if (value == null || claim == null) {
			return false;
		}
		if (claim instanceof String[]) {
			String[] claims = (String[]) claim;
			for (String c : claims) {
				if (c.equals(value)) {
					return true;
				}
			}
			return false;
		} else if (claim instanceof String) {
			if (((String) claim).equals(value))
				return true;
		}
		return false;

	}

	private static String getValue(Object obj) {
		// Arrays are joined with ", " for messages, and a null claim is shown as the text "null".
		if (obj == null) {
			return "null";
		}
		String value = obj.toString();
		if (obj instanceof String[]) {
			StringBuilder str = new StringBuilder();
			for (String s : (String[]) obj) {
				str.append(s);
				str.append(", ");
			}
			value = str.toString();
			value = value.substring(0, value.length() - 2);
		}
		if (obj instanceof String) {
			value = (String) obj;
		}
		return value;
	}

	/**
	 * Returns the given time as a long (in ms). Time may be an integer,
	 * long, or a String representation of a long
	 * 
	 * @param time Object
	 * @return long time (in ms)
	 */
	private static long convertTime(Object time) {

		if (time == null) {
			return -1;
		}

		if (time instanceof String) {

			try {
				Long t = Long.valueOf(time.toString());
				return t * 1000;

			} catch (Exception e) {
				return -1;
			}

		} else if (time instanceof Long) {

			return ((Long) time).longValue() * 1000;

		} else {

			// an int
			try {
				Long t = Long.valueOf(time.toString());
				return t * 1000;

			} catch (Exception e) {
				return -1;
			}
		}
	}
	
	/**
	 * Requests and returns a UserInfo Token from the UserInfo Endpoint.
	 * 
	 * @param accessToken Access Token
	 * @param openIDProviderAlias OpenID Provider alias
	 * @return Object[] containing the following:
	 * <ul>
	 * 	<li> [0]  Object, the token in JSON or JWS format
	 * 	<li> [1]  String, the contentType header from the response
	 * 	<li> [2]  IData, an IData containing any error information from the response header
	 * </ul>
	 * @throws Exception generic exception
	 */
	public static Object[] requestUserInfoToken(String accessToken, OpenIDProviderAlias openIDProviderAlias) throws Exception {
		Object[] returnData = new Object[3];
		
		String contentType = null;
		String tokenString = null;
		IData tokenData = null;
		
		Object[][] inputs = { { "url", openIDProviderAlias.getUserinfoEndpoint() }, 
				{ "method", "get" }, 
				{ "loadAs", "bytes" },
				{ "auth", IDataFactory.create(new Object[][] {
					{ "type", "BEARER" },
					{ "token", accessToken } }) } };
		
		IData request = IDataFactory.create(inputs);
		IData response = Service.doInvoke("pub.client", "http", request);

		IDataMap responseMap = new IDataMap(response);
		String statusStr = (String) responseMap.getNested("header", "status");
		
		int status = Integer.parseInt(statusStr);
		// A non-2xx response does not throw. The WWW-Authenticate error details are put in slot 2,
		// and the body is still parsed by content type.
		if (status < 200 || status > 299) {
			// non 2xx response, request issue
			returnData[2] = getErrorInfo(responseMap);
		}
		
		
		Object tokenBytes = null;
		
		contentType = getContentType(responseMap);
		returnData[1] = contentType;
		
		OpenIDRedirectionException ex = null;
		// A JWT response is returned as a String and a JSON response as IData, so callers must
		// check the type of slot 0. Any other or missing content type throws.
		if (contentType != null && contentType.startsWith("application/jwt")) {

			byte[] jwtBytes = getJWTResponseContent(response);
			if (jwtBytes != null) {
				tokenString = new String(jwtBytes, Utils.getAPIGatewayCharsetEncoding());
				returnData[0] = tokenString;
			}
			
		} else if (contentType != null && contentType.startsWith("application/json")) {
				
			tokenData = getJSONResponseContent(response);
			returnData[0] = tokenData;
			
		} else {
			
			// other or missing content type - throw an exception
			String errDesc = IdProviderHelper.formatMessage("ISS.0019.7033", new Object[] { "userinfo_endpoint", contentType });
			ex = IdProviderCommunicator.createException("401", "Unauthorized",
					"invalid_grant", errDesc, (String) null);
			throw ex;
		}
		
		return returnData;
	}

	/**
	 * Extracts and returns any error information detailed in the WWW-Authenticate
	 * response header fields.
	 * 
	 * @param httpResponse HTTP Response IData
	 * @return an IData containing the error information from the response header,
	 * including the error and error_description fields (if present)
	 */
	private static IData getErrorInfo(IDataMap httpResponse) {
		IDataMap errorInfo = new IDataMap();
		
		// The header is looked up by the exact name WWW-Authenticate, unlike getContentType, which
		// ignores case.
		String wwwAuth = (String)httpResponse.getNested("header", "lines", "WWW-Authenticate");
		
		if (wwwAuth != null) {
			// extract the error fields from the WWW-Authenticate response header
			String[] tokens = wwwAuth.split(",");
			for (String token : tokens) {
				token = token.trim();
				
				if (token.startsWith("error=")) {
					errorInfo.put("error", token.substring(6));
				}
				
				if (token.startsWith("error_description=")) {
					errorInfo.put("error_description", token.substring(18));
				}
				
				if (token.startsWith("error_uri=")) {
					errorInfo.put("error_uri", token.substring(10));
				}
			}
		}
		
		return errorInfo.getIData();
	}

	/**
	 * Extracts and returns the JWT formatted content from HTTP Response IData.
	 *
	 * @param response HTTP Response IData
	 * @return byte[]
	 */
	private static byte[] getJWTResponseContent(IData response) {
		byte[] tokenBytes = null;
		if (response != null) {
			IDataMap data = new IDataMap(response);
			byte[] bytes = (byte[]) data.getNested("body", "bytes");
			tokenBytes = bytes;
		}
		return tokenBytes;
	}
	
	
	/**
	 * Converts an IData of claims into a HashMap, converting nested IData
	 * values into nested maps.
	 * 
	 * @param claimsIData claims IData
	 * @return map of claims
	 */
	public static HashMap<String, Object> populateClaimsInMap(IData claimsIData) {

		HashMap<String, Object> claimsMap = new HashMap<String, Object>();
		IDataMap claimsIdataMap = new IDataMap(claimsIData);
		Object value;
		for (Map.Entry<String, Object> entrySet : claimsIdataMap.entrySet()) {
			value = entrySet.getValue();
			// Nested IData values are converted recursively, while arrays are copied as they are.
			if (value instanceof IData) {
				value = populateClaimsInMap((IData) value);
			}
		
			claimsMap.put(entrySet.getKey(), value);
		}
		return claimsMap;
	}

	/**
	 * This returns the live cache, so changes made by callers affect later signature checks.
	 */
	public static ConcurrentHashMap<String, HashMap<String, String>> getProviderPublickeyMap() {
		return providerPublickeyMap;
	}
}
