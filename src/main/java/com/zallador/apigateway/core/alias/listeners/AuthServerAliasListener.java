/*
 * Reacts to lifecycle events of authorization server aliases by handing each one to a JWT
 * key-cache listener and to one of three type-specific nested listeners. Before create or update
 * it folds the plain list of scope names into the alias's scope set. On create and delete it also
 * registers or unregisters the server with GlobalAuthStrategyFactory. LOCAL_IS and REMOTE_IS
 * aliases go to their own listeners, and every other type goes to the external one, which creates
 * scopes and an introspection endpoint. The shared crudScopes helper compares the old and new
 * scope sets to decide which scopes the OAuth2 manager removes and which it creates or updates.
 */
package com.zallador.apigateway.core.alias.listeners;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.core.administration.ISJWTManager;
import com.zallador.apigateway.core.security.JWKSPublicKeyMap;
import com.zallador.apigateway.runtime.alias.IAuthServerAliasManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.GlobalAuthStrategyFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Event listener invoked for any pipeline operation on AuthServerAlias entity.
 */
public class AuthServerAliasListener implements GatewayEventListener<AuthServerAlias> {

	/**
	 * One static instance of each nested listener is shared by every instance of this listener.
	 */
	private static final LocalAuthServerListener local = new LocalAuthServerListener();
	private static final ExternalAuthServerListener external = new ExternalAuthServerListener();
	private static final RemoteAuthServerListener remote = new RemoteAuthServerListener();
	private static final JWTListener jwtListener = new JWTListener();
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AuthServerAliasListener.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * Compares scopes by name for removal and by Scope equality for creation: for example, old {a,
	 * b} and new {b, c} remove a and create or update c, while b is left alone only if the new b
	 * equals the old one. Each manager call fails on its own: failures are logged and the loop
	 * continues.
	 */
	public static void crudScopes(AuthServerAlias newObj, AuthServerAlias oldObj) {
		IOAuth2Manager oAuth2Manager = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
		List<String> scopeNamesToDeleteList = oldObj.getScopes().stream().map(scope -> scope.getName()).collect(Collectors.toList());
		List<AuthServerAlias.Scope> scopesToCreateOrUpdate = new ArrayList<>();
		for (AuthServerAlias.Scope newScope : newObj.getScopes()) {
			// Any name still present in the new set is taken off the delete list; remove drops
			// only the first occurrence.
			if (scopeNamesToDeleteList.contains(newScope.getName())) {
				scopeNamesToDeleteList.remove(newScope.getName());
			}
			// A scope whose name is unchanged but whose other data differs fails this check, so it
			// is created or updated rather than deleted.
			if (oldObj.getScopes().contains(newScope)) {
				continue;
			}
			scopesToCreateOrUpdate.add(newScope);
		}
		//Scope Deletion
		for (String scopeNamesToDelete : scopeNamesToDeleteList) {
			try {
				// Removal passes the server type and scope name only; it does not pass the alias
				// name.
				oAuth2Manager.removeScope(newObj.getAuthServerType(), scopeNamesToDelete);
			} catch (Exception e) {
				// The error line is logged at error level, but the stack trace for a removal
				// failure goes only to debug.
				logger.errorString((ILogger.LazyDebugString) () -> "Error while removing scope : " + scopeNamesToDelete);
				logger.debugStackTrace(e.getMessage(), e);
			}
		}
		for (AuthServerAlias.Scope authServerScope : scopesToCreateOrUpdate) {
			try {
				oAuth2Manager.createOrUpdateScope(newObj.getName(), newObj.getAuthServerType(), authServerScope);
			} catch (Exception e) {
				logger.errorString((ILogger.LazyDebugString) () -> "Error while creating/updating scope : " + authServerScope.getName());
				logger.errorStackTrace(e.getMessage(), e);
			}
		}
	}

	@Override
	public void preCreate(AuthServerAlias obj) {
		// Both pre hooks fold authServerScopes into the scope set, so the on* handlers work from
		// getScopes alone.
		changeAuthServerScopes(obj);
	}

	@Override
	public void preUpdate(AuthServerAlias newObj, AuthServerAlias oldObj) {
		changeAuthServerScopes(newObj);
	}

	/**
	 * Adds a Scope that uses the name for both constructor arguments for each listed name not yet
	 * present, then clears the list. For example, scopes {read} with authServerScopes [read,
	 * write] become {read, write}. A null or empty list leaves the object untouched.
	 */
	private void changeAuthServerScopes(AuthServerAlias obj) {
		//set authServerScopes to Scopes
		List<String> authServerScopes = obj.getAuthServerScopes();
		if (authServerScopes != null && !authServerScopes.isEmpty()) {
			Set<AuthServerAlias.Scope> scopeList = obj.getScopes();
			if (scopeList == null) {
				// A null scope set is replaced by a new set, which is stored back through
				// setScopes below.
				scopeList = new HashSet<>();
			}
			for (String authScope : authServerScopes) {
				// Matching is by name only, so an existing scope with that name is kept as it is.
				if (scopeList.stream().noneMatch(scope1 -> (scope1.getName().equals(authScope)))) {
					AuthServerAlias.Scope scope = new AuthServerAlias.Scope(authScope, authScope);
					scopeList.add(scope);
				}
			}
			obj.setScopes(scopeList);
			// Clearing the list makes a second pass over the same object add nothing.
			obj.setAuthServerScopes(null);
		}
	}

	@Override
	public void onCreate(AuthServerAlias obj) {
		// Only onCreate and onDelete guard against null; onUpdate and onLoad dereference their
		// argument directly.
		if (obj == null) {
			return;
		}
		// The global strategy registration happens before the JWT and type-specific handling.
		GlobalAuthStrategyFactory.addAuthServer(obj, ConfigProvider.getInstance().getSupplierContext());
		jwtListener.onCreate(obj);

		if (obj.getAuthServerType() == AuthServerAlias.AuthServerType.LOCAL_IS) {
			local.onCreate(obj);
		} else if (obj.getAuthServerType() == AuthServerAlias.AuthServerType.REMOTE_IS) {
			remote.onCreate(obj);
		} else {
			external.onCreate(obj);
		}
	}

	@Override
	public void onDelete(AuthServerAlias obj) {
		if (obj == null) {
			return;
		}
		GlobalAuthStrategyFactory.removeAuthServer(obj);
		jwtListener.onDelete(obj);

		if (obj.getAuthServerType() == AuthServerAlias.AuthServerType.LOCAL_IS) {
			local.onDelete(obj);
		} else if (obj.getAuthServerType() == AuthServerAlias.AuthServerType.REMOTE_IS) {
			remote.onDelete(obj);
		} else {
			external.onDelete(obj);
		}
	}

	@Override
	public void onUpdate(AuthServerAlias newObj, AuthServerAlias oldObj) {
		// Updates do not touch GlobalAuthStrategyFactory; only the JWT cache and the type-specific
		// listener react.
		jwtListener.onUpdate(newObj, oldObj);
		// Dispatch uses the new object's type, so a type change routes the update to the new
		// type's listener.
		if (newObj.getAuthServerType() == AuthServerAlias.AuthServerType.LOCAL_IS) {
			local.onUpdate(newObj, oldObj);
		} else if (newObj.getAuthServerType() == AuthServerAlias.AuthServerType.REMOTE_IS) {
			remote.onUpdate(newObj, oldObj);
		} else {
			external.onUpdate(newObj, oldObj);
		}
	}

	@Override
	public void onLoad(AuthServerAlias obj) {
		jwtListener.onLoad(obj);
		if (obj.getAuthServerType() == AuthServerAlias.AuthServerType.LOCAL_IS) {
			local.onLoad(obj);
		} else if (obj.getAuthServerType() == AuthServerAlias.AuthServerType.REMOTE_IS) {
			remote.onLoad(obj);
		} else {
			external.onLoad(obj);
		}
	}

	/**
	 * For local servers only updates do work: the token generator config is stored under the alias
	 * name, and then scopes are compared and applied.
	 */
	public static class LocalAuthServerListener implements GatewayEventListener<AuthServerAlias> {
		@Override
		public void onCreate(AuthServerAlias obj) {
		}

		@Override
		public void onDelete(AuthServerAlias obj) {
		}

		@Override
		public void onUpdate(AuthServerAlias newObj, AuthServerAlias oldObj) {
			IOAuth2Manager oAuth2Manager = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
			oAuth2Manager.setOAuthSetting(newObj.getTokenGeneratorConfig(), newObj.getName());
			//scope CRUD operation
			crudScopes(newObj, oldObj);
		}

		@Override
		public void onLoad(AuthServerAlias obj) {

		}
	}

	public static class ExternalAuthServerListener implements GatewayEventListener<AuthServerAlias> {

		/**
		 * Returns true only when the remote introspection config exists with a non-blank endpoint,
		 * client id, secret value and user.
		 */
		private boolean allDataAvailable(AuthServerAlias obj) {
			// check remote introspection config is available
			if (obj.getRemoteIntrospectionConfig() != null && !StringUtils.isBlank(obj.getRemoteIntrospectionConfig().getIntrospectionEndpoint())
					&& !StringUtils.isBlank(obj.getRemoteIntrospectionConfig().getClientId())
					&& obj.getRemoteIntrospectionConfig().getClientSecret() != null
					&& !StringUtils.isBlank(obj.getRemoteIntrospectionConfig().getClientSecret().getSecret())
					&& !StringUtils.isBlank(obj.getRemoteIntrospectionConfig().getUser())) {
				return true;
			}
			return false;
		}

		@Override
		public void onCreate(AuthServerAlias obj) {

			IOAuth2Manager oAuth2Manager = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
			// Scope creation here has no per-scope catch, so an exception stops the loop and skips
			// endpoint creation.
			for (AuthServerAlias.Scope authServerScope : obj.getScopes()) {
				oAuth2Manager.createOrUpdateScope(obj.getName(), obj.getAuthServerType(), authServerScope);
			}
			//create introspection endpoint
			if (!allDataAvailable(obj)) {
				return;
			}
			try {
				oAuth2Manager.createIntrospectionEndpoint(obj);
			} catch (Exception ex) {
				logger.errorString((ILogger.LazyDebugString) () -> "Error while creating introspection endpoint : " + obj.getName());
				logger.errorStackTrace(ex.getMessage(), ex);
			}
		}

		@Override
		public void onDelete(AuthServerAlias obj) {
			// Certificates for the local introspection issuer are removed first; the introspection
			// endpoint is removed only when a remote config exists, and failures there are logged
			// at debug.
			if (obj.getLocalIntrospectionConfig() != null) {
				ISJWTManager jwtManager = (ISJWTManager) BeanConfigUtil.getInstance().getBean("jwtManager");
				jwtManager.removeCertificates(obj.getLocalIntrospectionConfig().getIssuer());
			}
			if (obj.getRemoteIntrospectionConfig() == null) {
				return;
			}
			IOAuth2Manager oAuth2Manager = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
			//delete introspection endpoint
			try {
				oAuth2Manager.removeIntrospectionEndpoint(obj.getName());
			} catch (Exception ex) {
				logger.debugStackTrace(ex.getMessage(), ex);
			}
		}

		@Override
		public void onUpdate(AuthServerAlias newObj, AuthServerAlias oldObj) {
			//Removing certificates of the old issuer
			if (oldObj.getLocalIntrospectionConfig() != null) {
				ISJWTManager jwtManager = (ISJWTManager) BeanConfigUtil.getInstance().getBean("jwtManager");
				jwtManager.removeCertificates(oldObj.getLocalIntrospectionConfig().getIssuer());
			}

			//scope CRUD operation
			crudScopes(newObj, oldObj);

			//create introspection endpoint on update
			IOAuth2Manager oAuth2Manager = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
			// With complete data the introspection endpoint is created again on each update.
			if (!allDataAvailable(newObj)) {
				return;
			}
			try {
				oAuth2Manager.createIntrospectionEndpoint(newObj);
			} catch (Exception ex) {
				logger.errorString((ILogger.LazyDebugString) () -> "Error while creating introspection endpoint : " + newObj.getName());
				logger.errorStackTrace(ex.getMessage(), ex);
			}

		}

		@Override
		public void onLoad(AuthServerAlias obj) {
		}
	}

	public static class RemoteAuthServerListener implements GatewayEventListener<AuthServerAlias> {
		static String IS_SERVICE_SERVER_REMOTE = "wm.server.remote";

		@Override
		public void onCreate(AuthServerAlias obj) {
			//create AuthServer through the auth server alias manager, then its scopes
			IAuthServerAliasManager iAuthServerAliasManager = (IAuthServerAliasManager) BeanConfigUtil.getInstance().getBean("iAuthServerAliasManager");
			// Scopes are created only when the alias manager reports that the server was created;
			// each scope failure is logged at debug and skipped.
			if (iAuthServerAliasManager.createAuthServer(obj)) {
				IOAuth2Manager oAuth2Manager = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
				for (AuthServerAlias.Scope authServerScope : obj.getScopes()) {
					try {
						oAuth2Manager.createOrUpdateScope(obj.getName(), obj.getAuthServerType(), authServerScope);
					} catch (Exception ex) {
						logger.debugStackTrace(() -> ex.getMessage(), ex);
					}
				}
			}
		}

		@Override
		public void onDelete(AuthServerAlias obj) {
			IAuthServerAliasManager iAuthServerAliasManager = (IAuthServerAliasManager) BeanConfigUtil.getInstance().getBean("iAuthServerAliasManager");
			iAuthServerAliasManager.deleteAuthServer(obj);
		}

		@Override
		public void onUpdate(AuthServerAlias newObj, AuthServerAlias oldObj) {
			// An update is handled as a fresh create with the new object, so scopes dropped from
			// the old alias are not removed here.
			onCreate(newObj);
		}

		@Override
		public void onLoad(AuthServerAlias obj) {
		}
	}

	public static class JWTListener implements GatewayEventListener<AuthServerAlias> {
		/**
		 * A static cache shared by all instances and set through the static setter; onUpdate reads
		 * it when it evicts keys.
		 */
		private static JWKSPublicKeyMap publicKeyMap;

		public static void setPublicKeyMap(JWKSPublicKeyMap publicKeyMap) {
			JWTListener.publicKeyMap = publicKeyMap;
		}

		@Override
		public void onCreate(AuthServerAlias obj) {
		}

		@Override
		public void onDelete(AuthServerAlias obj) {
		}

		@Override
		public void onUpdate(AuthServerAlias newObj, AuthServerAlias oldObj) {
			// Eviction needs an old local issuer; without one there are no cached keys to clear
			// for it.
			if (oldObj == null || oldObj.getLocalIntrospectionConfig() == null || StringUtils.isBlank(oldObj.getLocalIntrospectionConfig().getIssuer())) {
				return;
			}
			if (newObj == null) {
				return;
			}
			String oldIssuer = oldObj.getLocalIntrospectionConfig().getIssuer();
			// Keys are evicted when the new alias has no local config or when its issuer or JWKS
			// URI differs; for example, the same issuer with a changed JWKS URI still evicts the
			// old issuer's keys.
			if (newObj.getLocalIntrospectionConfig() == null || !StringUtils.equals(newObj.getLocalIntrospectionConfig().getIssuer(), oldIssuer) ||
					!StringUtils.equals(newObj.getLocalIntrospectionConfig().getJwksuri(), oldObj.getLocalIntrospectionConfig().getJwksuri())) {
				//remove all the cached public keys for oldIssuer
				JWTListener.publicKeyMap.removePublicKeys(oldIssuer);
			}
		}

		@Override
		public void onLoad(AuthServerAlias obj) {

		}
	}
}
