/*
 * Creates, updates, removes and reads OAuth2 scope mappings through IOAuth2ConfigStore instances
 * obtained from ConfigStoreFactory, and reads the scopes registered for a client. Each method
 * fetches its store on every call, so the class keeps no state beyond its logger. Write paths
 * build a Scope object, set its update flag to tell the store whether an entry is being replaced,
 * and wrap store failures in a PGException. getScope, getScopeValues and getAllScopes read from
 * the local store.
 */
package com.zallador.pg.oauth2;

import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.exceptions.ConfigStoreException;
import com.zallador.pg.oauth2.local.LocalConfigStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ISOAuth2ScopeManager {

	private static PGLoggingResources LOG_RES = new PGLoggingResources(ISOAuth2ScopeManager.class,
			ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

	public void createOrUpdateScope(String authServerName, AuthServerAlias.AuthServerType authServerType,
			AuthServerAlias.Scope authServerScope) {
		IOAuth2ConfigStore configStore;
		// A remote IS server has its own store, looked up by the server name; every other server
		// type uses the store named "local".
		if (authServerType == AuthServerAlias.AuthServerType.REMOTE_IS)
			configStore = ConfigStoreFactory.getConfigStore(authServerName);
		else
			configStore = ConfigStoreFactory.getConfigStore("local");
		final com.zallador.is.oauth.config.Scope scope = new com.zallador.is.oauth.config.Scope();
		scope.setName(authServerScope.getName());
		scope.setDescription(authServerScope.getDescription());
		// The scope gets the single value ".*" and is flagged as an update without first checking
		// whether the store already holds it.
		scope.setValues(new String[] { ".*" });
		scope.setUpdate(true);
		try {
			configStore.storeScopeMapping(scope.getName(), scope);
			if (LOG_RES.logger().isTraceEnabled())
				LOG_RES.logger().traceString("Created scope " + scope.getName());
		} catch (Exception ex) {
			// The store failure is kept as the cause, and the scope name is passed as the message
			// argument.
			throw new PGException(getClass(), ex, "0003.0037", new Object[] { scope.getName() });
		}
	}

	public com.zallador.is.oauth.config.Scope createOrUpdateScope(String name, String description, String[] values) {

		values = new String[] { ".*" };

		// The name is checked before any store access, so an invalid name never reaches the store.
		if (!isValidScope(name))
			throw new PGException(getClass(), "0003.0036", new Object[] { name });

		com.zallador.is.oauth.config.Scope scope = null;

		IOAuth2ConfigStore configStore = ConfigStoreFactory.getConfigStore();

		scope = configStore.getScopeMapping(name);

		// The update flag is false for a scope the store does not hold yet and true for one it
		// does.
		if (scope == null) {

			if (LOG_RES.logger().isTraceEnabled())
				LOG_RES.logger().traceString(() -> "No Scope with name " + name + " found");

			scope = new com.zallador.is.oauth.config.Scope();
			scope.setUpdate(false);
		} else
			scope.setUpdate(true);

		scope.setName(name);

		// A null description keeps the stored description of an existing scope and leaves a new
		// scope without one.
		if (description != null)
			scope.setDescription(description);

		scope.setValues(values);
		try {

			if (LOG_RES.logger().isDebugEnabled())
				LOG_RES.logger().debugString("Creating scope " + scope.getName()
				+ " Description: " + scope.getDescription() +
				" with values " + Arrays.toString(values));

			configStore.storeScopeMapping(scope.getName(), scope);

			if (LOG_RES.logger().isTraceEnabled())
				LOG_RES.logger().traceString("Created scope " + scope.getName());
		} catch (Exception ex) {
			throw new PGException(getClass(), ex, "0003.0037", new Object[] { scope.getName() });
		}
		return scope;
	}

	/**
	 * Returns at once when the scope does not exist. A ConfigStoreException from the removal is
	 * logged at debug level and not rethrown, so callers see the same outcome as a successful
	 * removal.
	 */
	public void cleanScope(String scopeName) {

		IOAuth2ConfigStore configStore = ConfigStoreFactory.getConfigStore();

		com.zallador.is.oauth.config.Scope scope = configStore.getScopeMapping(scopeName);

		if (scope == null)
			return; // No Scope to remove

		if (LOG_RES.logger().isDebugEnabled())
			LOG_RES.logger().debugString("Removing scope " + scopeName);

		try {
			configStore.removeScopeMapping(scopeName);
		} catch (ConfigStoreException e) {
			if (LOG_RES.logger().isDebugEnabled())
				LOG_RES.logger()
						.debugStackTrace("Exception while removing scope " + scopeName + " " + e.getMessage(), e);
		}

	}

	/**
	 * Joins the client's registered scopes with single spaces, for example ["read","write"]
	 * becomes "read write". Returns null when the client is not found or the lookup throws
	 * ConfigStoreException.
	 */
	public String getApplicableScopes(String clientId) {
		IOAuth2ConfigStore configStore = ConfigStoreFactory.getConfigStore();

		ClientRegistration clientRegistration = null;

		try {
			clientRegistration = configStore.getClientRegistration(clientId);
		} catch (ConfigStoreException e) {
			LOG_RES.logger().debugString(
					"Unable to retrieve applicable scopes for clientId " + clientId + " " + e.getMessage());
		}

		if (clientRegistration != null) {
			String[] scopes = clientRegistration.getScopes();
			return StringUtils.join(scopes, " ");
		}

		return null;
	}

	/*
	 * Accepts only visible ASCII characters (decimal values 33 to 126),
	 * excluding quotes, backslash and some separator characters.
	 */
	private static boolean isValidScope(String name) {
		// For example "read:orders" fails on ':' while "read_orders" passes; an empty name passes
		// because the loop never runs.
		for (char c : name.toCharArray()) {
			// rejecting control and other invalid characters
			if (c < 0x21 || c > 0x7E || c == 0x22 || c == 0x5C || c == '&' || c == '\'' || c == '(' || c == ')'
					|| c == ',' || c == '/' || c == ':' || c == ';' || c == '<' || c == '>') {
				return false;
			}
		}
		return true;
	}

	/*
	 * Return the values of a scope from its name, return an empty set when the
	 * scope does not exist
	 */
	public Set<String> getScopeValues(String scopeName) {
		IOAuth2ConfigStore configStore = ConfigStoreFactory.getLocalConfigStore();
		com.zallador.is.oauth.config.Scope scope = configStore.getScopeMapping(scopeName);

		if (scope == null) {
			// Callers get an immutable empty set here, but a mutable HashSet when the scope
			// exists.
			return Collections.emptySet();
		}

		// Copying into a HashSet collapses duplicate values and does not keep their order.
		Set<String> result = new HashSet<String>();
		result.addAll(Arrays.asList(scope.getValues()));

		return result;
	}

	public com.zallador.is.oauth.config.Scope getScope(String scopeName) {
		IOAuth2ConfigStore configStore = ConfigStoreFactory.getLocalConfigStore();
		return configStore.getScopeMapping(scopeName);
	}

	/*
	 * Return all the scopes stored in the local config store
	 */
	public List<AuthServerAlias.Scope> getAllScopes() {
		LocalConfigStore configStore = ConfigStoreFactory.getLocalConfigStore();
		return configStore.getAllScopes();
	}

}
