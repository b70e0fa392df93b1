/*
 * Authenticates mediator requests, for basic credentials and for Kerberos tickets. The resulting
 * user is bound to the current invocation, and its name is recorded under is.currentUser on the
 * message context. In a finally block after each attempt, the incoming Authorization header is
 * moved from the request headers into the INCOMING_AUTHORIZATION_HEADER property. Also supplies
 * the JWK for verifying JWTs, built from the local keystore for the local issuer or fetched
 * through the named auth server alias otherwise.
 */
package com.zallador.pg.security;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.Requirement;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.is.jwt.JsonWebTokenHelper;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Config;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

// Implementation of IAuthenticationManager for use within the mediator
// environment.

public class ISAuthenticationManager implements IAuthenticationManager {

	/**
	 * The next four constants are keys in the Kerberos settings handed to the JAAS login, where
	 * JASS_CONTEXT's value is IS_KERBEROS_INBOUND. IS_KERBEROS_INBOUND_FOR_MEDIATOR names the JAAS
	 * context used for the login itself.
	 */
	public static final String CLIENT_PRINCIPAL = "clientPrincipal";
	public static final String CLIENT_PASSWORD = "clientPassword";
	public static final String JASS_CONTEXT = "jaasContext";
	public static final String SERVICE_PRINCIPAL_FORM = "servicePrincipalForm";
	public static final String SERVICE_PRINCIPAL = "servicePrincipal";
	public static final String IS_KERBEROS_INBOUND_FOR_MEDIATOR = "IS_KERBEROS_INBOUND_FOR_MEDIATOR";
	public static final String IS_KERBEROS_INBOUND = "IS_KERBEROS_INBOUND";

	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISAuthenticationManager.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

	@Override
	public boolean isUserAuthenticated(MessageContext messageContext, String username, char[] password) {
		return isUserAuthenticated(messageContext,username, password, null);
	}

	public boolean isUserAuthenticated(MessageContext messageContext, String username, char[] password, String domainName) {
		boolean isAuthenticated = false;

		ISCredentials creds = ISCredentials.create(username, password);
		if (domainName != null) {
			creds.setDomainName(domainName);
		}
		
		try {
			User user = InvokeState.getCurrentUser();
			if (user == null) {
				LOG_RES.logger().debug("0150.0005");
			}else {
				LOG_RES.logger().debug("0150.0006", new Object[] { user.getName() });
			}
			LOG_RES.logger().debug("0150.0007", new Object[] {Config.getProperty("watt.server.auth.skipForMediator") });
			
			// With watt.server.auth.skipForMediator true (default false), the credentials are
			// checked here through the MEDIATOR_INBOUND_BASIC context. Otherwise the user already
			// bound to the invocation is taken as is, and the credentials are not checked.
			if (Config.getBooleanProperty(false, "watt.server.auth.skipForMediator")) {
				user = AuthenticationManager.authenticate_JAAS(creds, null, null, "MEDIATOR_INBOUND_BASIC");
				InvokeState.setCurrentUser(user);
				if (messageContext != null) {
					messageContext.setProperty("is.currentUser", user.getName());
				}
				
				LOG_RES.logger().debug("0150.0006", new Object[] { user.getName() });
			}
			// Neither a missing user nor the "Default" user, matched ignoring case, counts as
			// authenticated.
			isAuthenticated = (user != null && !"Default".equalsIgnoreCase(user.getName()));
		} catch (Exception e) {
			LOG_RES.logger().info("0150.0008", new Object[] { e.getMessage() }, e);
			LOG_RES.logger().debugStackTrace(e.getMessage(), e);
			isAuthenticated = false;
		} finally {
			// Runs on success and failure alike, so downstream code finds the header only as a
			// property.
			setIncomingAuthHeader(messageContext);
		}

		return isAuthenticated;
	}

	/**
	 * Does nothing without a context or with an empty header. Otherwise the value is stored both
	 * through BaseUtils and on the context itself, and is then removed from the transport headers.
	 */
	private void setIncomingAuthHeader(MessageContext ctx) {
		if (ctx == null)
			return;
		String authHeader = RuntimeHttpUtils.getAuthorizationHeader(ctx);
		if (StringUtils.isEmpty(authHeader)) {
			return;
		}

		BaseUtils.setProperty(ctx, "INCOMING_AUTHORIZATION_HEADER", authHeader);
		ctx.setProperty("INCOMING_AUTHORIZATION_HEADER", authHeader);
		RuntimeHttpUtils.removeHeader(RuntimeHttpUtils.getRequestHeaders(ctx), "Authorization");
	}

	public boolean isJaasEnabled() {
		return AuthenticationManager.isJaasEnabled();
	}

	/**
	 * The ticket and the service principal settings go to the JAAS login. password must not be
	 * null, because toCharArray runs before the try and its finally.
	 */
	public boolean isUserAuthenticated(MessageContext ctx, String userName, String password, byte[] kerbTicket, String servicePrincipalForm, String servicePrincipal,
			String servicePrincipalPassword) {

		boolean isAuthenticated = false;
		ISCredentials creds = new ISCredentials();
		Values kerbSettings = new Values();
		kerbSettings.putNode(CLIENT_PASSWORD, servicePrincipalPassword);
		kerbSettings.putNode(JASS_CONTEXT, IS_KERBEROS_INBOUND);
		kerbSettings.putNode(SERVICE_PRINCIPAL_FORM, servicePrincipalForm);
		kerbSettings.putNode(SERVICE_PRINCIPAL, servicePrincipal);
		creds.setKerberosSettings(kerbSettings);

		creds.setUserName(userName);
		creds.setPassword(password.toCharArray());
		creds.setKerberosTicket(kerbTicket);
		try {
			User user = AuthenticationManager.authenticate_JAAS(creds, null, null, IS_KERBEROS_INBOUND_FOR_MEDIATOR);

			// Unlike the basic path, any non-null user counts as authenticated, including Default.
			if (user != null) {
				InvokeState.setCurrentUser(user);
				isAuthenticated = true;
				if (ctx != null) {
					ctx.setProperty("is.currentUser", user.getName());
				}
				LOG_RES.logger().debug("0150.0006", new Object[] { user.getName() });
			}
		} catch (Exception e) {
			LOG_RES.logger().info("0150.0008", new Object[] { e.getMessage() }, e);
			LOG_RES.logger().debugStackTrace(e.getMessage(), e);
			isAuthenticated = false;
		} finally {
			setIncomingAuthHeader(ctx);
		}

		return isAuthenticated;
	}

	private boolean isLocalIssuer(AuthServerAlias localJWT, String issuer) {
		// True only when the local alias has introspection config whose non-null issuer equals the
		// given one.
		return localJWT.getLocalIntrospectionConfig()!=null && localJWT.getLocalIntrospectionConfig().getIssuer() !=null && localJWT.getLocalIntrospectionConfig().getIssuer().equals(issuer);
	}

	@Override
	public String getCertificate(String authServerAlias, String issuer, String jwksUri, String kid) {
			AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
			AuthServerAlias localJWT = (AuthServerAlias) aliasManager.getAlias("local");
			// For the local issuer the key comes from the keystore alone, and jwksUri and kid are
			// not consulted.
			if (isLocalIssuer(localJWT, issuer)) {
				try {
					if (localJWT.getSslConfig() == null)
						return null;

					// The key alias must hold an RSA key because of the cast. The JWK is marked
					// for signing, its algorithm is the key's algorithm name marked required, and
					// its kid is the key alias.
					PublicKey publicKey = ISKeyStoreManager.getInstance().getPrivateKeyEntry(localJWT.getSslConfig().getKeyStoreAlias(), localJWT.getSslConfig().getKeyAlias()).getCertificate().getPublicKey();
					Algorithm algorithm = new Algorithm(publicKey.getAlgorithm(), Requirement.REQUIRED);
					RSAKey rsaKey = new RSAKey.Builder((RSAPublicKey) publicKey).keyUse(KeyUse.SIGNATURE).algorithm(algorithm).keyID(localJWT.getSslConfig().getKeyAlias()).build();

					return rsaKey.toString();
				} catch (ServerException e) {
					// Keystore errors are logged with their stack trace and yield null.
					LOG_RES.logger().errorStackTrace(e.getMessage(), e);
					return null;
				}
			}else {
				AuthServerAlias alias = (AuthServerAlias)aliasManager.getAlias(authServerAlias);
				return JsonWebTokenHelper.getCertificate(alias, issuer, jwksUri, kid);
			}
	}
	
}
