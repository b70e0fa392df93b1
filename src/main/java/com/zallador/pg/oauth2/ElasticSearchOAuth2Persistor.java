/*
 * Connects the OAuth cache layer's persistence callbacks to two backing stores. Token state goes
 * through MaterializedTokenPersistor as one record per token id, holding the base token fields
 * plus optional access and refresh parts. Scopes and client registrations go through the
 * OAuth2Manager bean, which is fetched once at construction. Insert, update and delete methods
 * turn cache config objects into stored model objects. Load methods read everything back, build
 * fresh config objects flagged for update, and pass each one to a CacheCallbackHandler. Static
 * lambdas, returned by getter methods, give single-item lookups by id and a bounded sweep of
 * expired tokens.
 */
package com.zallador.pg.oauth2;

import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.oauth2.AccessToken;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.oauth2.MaterializedToken;
import com.zallador.apigateway.api.model.oauth2.RefreshToken;
import com.zallador.apigateway.api.model.oauth2.ScopeData;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.core.manager.OAuth2Manager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.cache.OAuthPersistor;
import com.zallador.is.oauth.cache.db.CacheCallbackHandler;
import com.zallador.is.oauth.config.AllowedGrants;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.persistors.MaterializedTokenPersistor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

/**
 * This class represents the interface to cache any oauth access token, 
 * refresh token, scope and client registrations while the server is running. 
 * This cache is also persisted to the database after every update or insert.
 */
public class ElasticSearchOAuth2Persistor implements OAuthPersistor {

	/**
	 * Used only for the debug lines written when an update targets a scope or client registration
	 * that is not found.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ElasticSearchOAuth2Persistor.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);
	/**
	 * Shared by every scope, client registration and delete-all call; it is resolved once and
	 * never reassigned.
	 */
	private final OAuth2Manager oAuth2Manager;

	public ElasticSearchOAuth2Persistor() {
		// Looked up by bean name and cast, so construction throws ClassCastException if that bean
		// has another type.
		oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");		
	}
	
	
	/**
	 * Deletes a token presumably in both database and the cache.
	 * 
	 * @param token
	 * @throws Exception
	 */
	@Override
	public void deleteToken(com.zallador.is.oauth.config.Token token) throws Exception {
		// A null token is ignored silently, as in the other delete and insert methods here.
		if (token == null) {
			return;
		}
		// The manager entry keyed by this token id is removed before the materialized record with
		// the same id; if the first call throws, the record stays.
		deleteTokenScopes(token.getTokenId());
		MaterializedTokenPersistor.deleteToken(token.getTokenId());
		
	}

	/**
	 * Deletes a client registration
	 * 
	 * @param clientId
	 *            to be removed
	 */
	@Override
	public void deleteClientRegistration(String clientId) throws Exception {

			
			//Delete all tokens for client.
			MaterializedTokenPersistor.clearTokens(clientId);
			// Stored tokens for the client are cleared before its registration. An exception from
			// clearTokens leaves the registration in place.
			oAuth2Manager.deleteClientRegistration(clientId);

	}

	/**
	 * Deletes a Access Token and optionally the parent token itself.
	 * 
	 * @param accessToken
	 * @param deleteToken
	 * @throws Exception
	 */
	@Override
	public void deleteAccessToken(final com.zallador.is.oauth.config.AccessToken accessToken, boolean deleteToken) throws Exception {
		if (accessToken == null) {
			return;
		}
		
		// When the whole record is removed here, removeSubToken below does nothing, because its
		// condition requires deleteToken to be false.
		if (deleteToken) {
			MaterializedTokenPersistor.deleteToken(accessToken.getTokenId());
		}
		removeSubToken(accessToken, deleteToken);

	}


	/**
	 * Detaches an access token from its base token only while the base still points at it.
	 * Example: the base holds access id "A1", and "A1" is deleted without deleteToken and is not
	 * replaced, so the base is cleared. If the base already holds a newer "A2", nothing changes.
	 */
	private void removeSubToken(final com.zallador.is.oauth.config.AccessToken accessToken, boolean deleteToken) throws Exception {
		if (!deleteToken && !accessToken.isReplaced()
				&& accessToken.getBaseToken().getAccessTokenId() != null
				&& accessToken.getBaseToken().getAccessTokenId().equals(accessToken.getAccessTokenId())) {
			
			// Clearing the pointer and raising the update flag changes the in-memory base token
			// that the access token references.
			accessToken.getBaseToken().setAccessTokenId(null);
			accessToken.getBaseToken().setUpdate(true);
			
			// The cache write runs on a new thread, so the caller does not wait for it. It may
			// finish before or after the persisted record is updated below.
			new Thread(new Runnable() {
				@Override
				public void run() {
					ConfigStore.getInstance().storeToken(
							accessToken.getBaseToken().getTokenId(),
							accessToken.getBaseToken());
					
				}
			}).start();
			
			// The persisted record is found by the parent token id. With no record, only the cache
			// side is changed.
			MaterializedToken token = MaterializedTokenPersistor.getToken(accessToken.getTokenId());
			if (token == null) {
				return;
			}
			// Only the access part is dropped; the record and any refresh part stay stored.
			token.setAccessToken(null);
			MaterializedTokenPersistor.saveMaterializedToken(token);
			
		}		
		
	}


	/**
	 * Deletes a Refresh Token.
	 * 
	 * @param refreshToken
	 * @throws Exception
	 */
	@Override
	public void deleteRefreshToken(com.zallador.is.oauth.config.RefreshToken refreshToken) throws Exception {
		if (refreshToken == null) {
			return;
		}		
		
		// The refresh token is found through its parent token id, and only the refresh part is
		// cleared. The record and its access part are kept.
		MaterializedToken materializedToken = MaterializedTokenPersistor.getToken(refreshToken.getTokenId());
		if (materializedToken == null) {
			return;
		}
		materializedToken.setRefreshToken(null);
		MaterializedTokenPersistor.saveMaterializedToken(materializedToken);
		
	}

	/**
	 * Deletes all Tokens.
	 */
	@Override
	public void deleteAllTokens() throws Exception {
			// Materialized token records are cleared first, then the manager's tokens; an
			// exception in the first step skips the second.
			MaterializedTokenPersistor.deleteAllTokens();
			oAuth2Manager.deleteAllTokens();
	}

	
	/**
	 * Persists a scope.
	 * @param scope
	 * @throws Exception
	 */
	@Override
	public void insertScopeData(final Scope scope) throws Exception {
		if (scope == null)
			return;
		// The cache Scope is copied field by field into a ScopeData; updateScopeData builds the
		// same object.
		ScopeData scopeData = new ScopeData();
		scopeData.setName(scope.getName());
		scopeData.setDescription(scope.getDescription());
		scopeData.setValues(scope.getValues());	
		// Check if scope exists do not override.
		if(oAuth2Manager.getScopeData(scopeData.getName()) == null){
			// Insert never overwrites. Inserting "read" when a scope named "read" already exists
			// leaves the stored one unchanged.
			oAuth2Manager.saveScopeData(scopeData);
		}
		
	}

	/**
	 * Updates a scope.
	 * @param scope
	 * @throws Exception
	 */	
	@Override
	public void updateScopeData(final Scope scope) throws Exception {
		if (scope == null)
			return;
		ScopeData scopeData = new ScopeData();
		scopeData.setName(scope.getName());
		scopeData.setDescription(scope.getDescription());
		scopeData.setValues(scope.getValues());	
		// Saved in either case; a missing scope is only logged.
		if(oAuth2Manager.getScopeData(scopeData.getName()) != null){
			oAuth2Manager.saveScopeData(scopeData);
		} else {
			// The save call matches the found branch.
			LOG_RES.logger().debugString("updateScopeData() on not found object " + scopeData.getName() + ". Should be insert" );
			oAuth2Manager.saveScopeData(scopeData);
		}		
	}	
	

	/**
	 * Deletes a scope from the cache and presumably from the database.
	 * @param scopeName
	 * @throws Exception
	 */
	@Override
	public void deleteScopeData(String scopeName) throws Exception {
		// Scopes are keyed by name in the manager.
		oAuth2Manager.deleteScopeData(scopeName);
	}

	
	/**
	 * @param tokenId
	 * @throws Exception
	 */
	private void deleteTokenScopes(String tokenId) throws Exception {
		// Called only from deleteToken, with that token's id as the key.
		oAuth2Manager.deleteScopeData(tokenId);
	}

	/**
	 * @param accesstok
	 * @throws Exception
	 */
	@Override
	public void insertAccessToken(com.zallador.is.oauth.config.AccessToken accesstok) throws Exception {
		// A null access token is ignored.
		if (accesstok == null) {
			return;
		}
		// The base token is pointed at this access token before saving. removeSubToken later
		// compares against this id to decide whether to detach.
		Token baseToken = accesstok.getBaseToken();
		baseToken.setAccessTokenId(accesstok.getAccessTokenId());
		// If no record exists for the token id, a new one is created from the base and access
		// token. Otherwise only the access part of the existing record is written.
		if(MaterializedTokenPersistor.getToken(baseToken.getTokenId()) == null){
			MaterializedTokenPersistor.saveToken(baseToken, accesstok);
		} else {
			MaterializedTokenPersistor.saveAccessToken(accesstok);
		}

	}

	/**
	 * Updates reuse the insert path, which already handles both a new and an existing record.
	 */
	@Override
	public void updateAccessToken(com.zallador.is.oauth.config.AccessToken accesstok) throws Exception {
		insertAccessToken(accesstok);
	}
	
	
	/**
	 * Same reuse for refresh tokens; insertRefreshToken has no null check.
	 */
	@Override
	public void updateRefreshToken(com.zallador.is.oauth.config.RefreshToken refreshtok) throws Exception {
		insertRefreshToken(refreshtok);
	}


	/**
	 * @param clientReg
	 *            to be converted
	 */
	public static ClientRegistration createClientRegistration(
			final com.zallador.is.oauth.config.ClientRegistration clientReg) {
		// Static converter from the cache client registration to the stored model;
		// insertClientRegistration and updateClientRegistration both use it.
		ClientRegistration clientRegistration = new ClientRegistration();
		clientRegistration.setClientId(clientReg.getClientId());
		clientRegistration.setName(clientReg.getName());
		clientRegistration.setVersion(clientReg.getVersion());
		clientRegistration.setType(clientReg.getType());
		clientRegistration.setTokenLifetime(clientReg.getTokenLifetime());
		clientRegistration.setTokenRefreshLimit(clientReg
				.getTokenRefreshLimit());
		// The secret object takes the new registration's own mask plus the plain secret and is
		// written through the unmasked store's writer before it is attached.
		PassmanSecret secret = new PassmanSecret(clientRegistration.getClientSecretMask(), clientReg.getClientSecret());
		secret.writeSecret(PassmanStore.unMaskedStore.getWriter());
		clientRegistration.setClientSecret(secret);
		// Only an enabled value of exactly 1 maps to true; 0 or any other number maps to false.
		clientRegistration.setEnabled(clientReg.getEnabledAsInt() == 1);
		clientRegistration.setNotes(clientReg.getNotes());
		clientRegistration
				.setApprovalpgTitle(clientReg.getApprovalPageTitle());
		clientRegistration.setApprovalpgHeading(clientReg
				.getApprovalPageHeading());
		clientRegistration.setApprovalpgLogoFilename(clientReg
				.getApprovalPageLogoFilename());
		clientRegistration
				.setApprovalpgFooter(clientReg.getApprovalPageFooter());
		clientRegistration.setApprovalpgFilename(clientReg
				.getApprovalPageFilename());
		clientRegistration.setRedirectUris(clientReg.getRedirectURIs());
		clientRegistration.setClScopes(clientReg.getScopes());
		// The four grant flags come one by one from AllowedGrants; owner credentials maps to the
		// resource-owner flag.
		clientRegistration.setAuthCodeAllowed(clientReg.getAllowedGrants()
				.isAuthCodeAllowed());
		clientRegistration.setImplicitAllowed(clientReg.getAllowedGrants()
				.isImplicitAllowed());
		clientRegistration.setClientCredentialsAllowed(clientReg
				.getAllowedGrants().isClientCredentialsAllowed());
		clientRegistration.setResourceOwnerAllowed(clientReg
				.getAllowedGrants().isOwnerCredentialsAllowed());
		// The PKCE setting is mapped to an enum here; loadClientRegistrations turns it back with
		// getValue.
		clientRegistration.setPkceType(DynamicClientRegistrationConfig.PKCEType.getPKCEType(clientReg
				.getRequirePKCE()));
		return clientRegistration;
	}
	

	/**
	 * @param clientReg
	 * @throws Exception
	 */
	@Override
	public void insertClientRegistration(
			final com.zallador.is.oauth.config.ClientRegistration clientReg) throws Exception {
		if (clientReg == null)
			return;
		// Conversion, including the secret write, happens before the existence check, so it runs
		// even when the insert is skipped.
		ClientRegistration clientRegistration = createClientRegistration(clientReg);
		// Check if client registration exists do not override.
		if(oAuth2Manager.getClientRegistration(clientRegistration.getClientId())== null){
			// Insert never overwrites an existing client id.
			oAuth2Manager.saveClientRegistration(clientRegistration);
		}	
		
	}
	

	/**
	 * @param clientReg
	 * @throws Exception
	 */
	@Override
	public void updateClientRegistration(com.zallador.is.oauth.config.ClientRegistration clientReg)
			throws Exception {
		if (clientReg == null)
			return;
		// The update path saves the converted registration whether or not it exists.
		ClientRegistration clientRegistration = createClientRegistration(clientReg);
		// Saved in either case; a missing client registration is only logged.
		if (oAuth2Manager.getClientRegistration(clientRegistration.getClientId()) != null) {
			oAuth2Manager.saveClientRegistration(clientRegistration);
		} else {
			LOG_RES.logger().debugString("updateClientRegistration() on not found object " + clientReg.getClientId() + ". Should be insert" );
			oAuth2Manager.saveClientRegistration(clientRegistration);
		}				
	}



	/**
	 * @param refreshtok
	 * @throws Exception
	 */
	@Override
	public void insertRefreshToken(com.zallador.is.oauth.config.RefreshToken refreshtok) throws Exception {
		// Passed straight through with no null check, unlike the other insert methods.
		MaterializedTokenPersistor.saveRefreshToken(refreshtok);
	}
	

	/**
	 * @param callbackHandler
	 */
	@Override
	public void loadTokens(CacheCallbackHandler<Token> callbackHandler) {
		// Every stored record is read on each call.
		Collection<MaterializedToken> tokenColl = MaterializedTokenPersistor.getAll();
		Iterator<MaterializedToken> tokenIterator = tokenColl.iterator();
		while (tokenIterator.hasNext()) {
			MaterializedToken oAuth2Token = tokenIterator.next();

			// One Token is built per record, including records with neither an access nor a
			// refresh part.
			Token token = new Token();
			// The update flag is set on every object built by the loaders and lazy loaders in this
			// class.
			token.setUpdate(true);
			// The access and refresh ids are copied only when those parts exist; otherwise they
			// stay unset.
			if(oAuth2Token.getAccessToken() != null){
				token.setAccessTokenId(oAuth2Token.getAccessToken().getAccessTokenId());
			}
			token.setTokenId(oAuth2Token.getTokenId());
			token.setClientId(oAuth2Token.getClientId());
			token.setOwnerId(oAuth2Token.getOwnerId());
			token.setGrantType(oAuth2Token.getGrantType());
			token.setAuthCode(oAuth2Token.getAuthCode());
			token.setTokenType(oAuth2Token.getTokenType());
			if(oAuth2Token.getRefreshToken() != null){
				token.setRefreshTokenId(oAuth2Token.getRefreshToken().getRefreshTokenId());
			}
			token.setScopes(oAuth2Token.gettScopes());
			callbackHandler.process(token);
		}
	}

	/**
	 * @param callbackHandler
	 * @throws Exception
	 */
	@Override
	public void loadAccessToken(
			CacheCallbackHandler<com.zallador.is.oauth.config.AccessToken> callbackHandler)
			throws Exception {
		Collection<MaterializedToken> accessTokenColl = MaterializedTokenPersistor.getAll();
		Iterator<MaterializedToken> acIterator = accessTokenColl.iterator();
		// Captured once, so every token in this pass is checked against the same instant.
		long now = System.currentTimeMillis();		
		while (acIterator.hasNext()) {
			// Records with no access part yield null here and are skipped by the check below.
			AccessToken oAuth2AccessToken = acIterator.next().getAccessToken();
			// Only valid non expired tokens into cache
			if (oAuth2AccessToken != null && (oAuth2AccessToken.getExpireTime() == -1 ||
					oAuth2AccessToken.getExpireTime() >= now)){
				com.zallador.is.oauth.config.AccessToken token = new com.zallador.is.oauth.config.AccessToken();
				token.setUpdate(true);				
				token.setAccessTokenId(oAuth2AccessToken.getAccessTokenId());
				token.setTokenId(oAuth2AccessToken.getTokenId());
				token.setCreatedTime(oAuth2AccessToken.getCreatedTime());
				token.setExpireTime(oAuth2AccessToken.getExpireTime());
				
				// Retrieve base token from cache
				Token baseToken = ConfigStore.getInstance().getToken(token.getTokenId());
				
				token.setBaseToken(baseToken);
				callbackHandler.process(token);
			}
			
		}
	}

	/**
	 * @param callbackHandler
	 * @throws Exception
	 */
	@Override
	public void loadRefreshToken(
			CacheCallbackHandler<com.zallador.is.oauth.config.RefreshToken> callbackHandler)
			throws Exception {
		Collection<MaterializedToken> refreshTokenColl = MaterializedTokenPersistor.getAll();
		Iterator<MaterializedToken> acIterator = refreshTokenColl.iterator();
		while (acIterator.hasNext()) {
			RefreshToken oAuth2RefreshToken = acIterator.next().getRefreshToken();
			// Skip entries without a refresh token
			if (oAuth2RefreshToken != null){
				com.zallador.is.oauth.config.RefreshToken refreshToken = new com.zallador.is.oauth.config.RefreshToken();
				refreshToken.setUpdate(true);
				refreshToken.setRefreshTokenId(oAuth2RefreshToken.getRefreshTokenId());
				refreshToken.setCreatedTime(oAuth2RefreshToken.getCreatedTime());
				refreshToken.setLastRefreshedTime(oAuth2RefreshToken.getLastRefreshedTime());
				refreshToken.setRemainingRefreshes(oAuth2RefreshToken.getRemainingRefreshes());
				refreshToken.setTokenId(oAuth2RefreshToken.getTokenId());
				
				callbackHandler.process(refreshToken);
			}
			
		}		
		
	}

	/**
	 * @param callbackHandler
	 * @throws Exception
	 */
	@Override
	public void loadScopeData(
			CacheCallbackHandler<Scope> callbackHandler)
			throws Exception {
		
		// Get All scopes from the database
		Collection<ScopeData> scopeDataColl = oAuth2Manager.getAllScopeData();
		// The manager's full scope list is turned into cache Scope objects one by one.
		Iterator<ScopeData> scopeIterator = scopeDataColl.iterator();
		while (scopeIterator.hasNext()) {
			ScopeData scopeData = scopeIterator.next();
			Scope scope = new Scope();
			scope.setUpdate(true);
			scope.setName(scopeData.getName());
			scope.setDescription(scopeData.getDescription());
			scope.setValues(scopeData.getValues());
			callbackHandler.process(scope);
		}
	}

	/**
	 * @param callbackHandler
	 * @throws Exception
	 */
	@Override
	public void loadClientRegistrations(
			CacheCallbackHandler<com.zallador.is.oauth.config.ClientRegistration> callbackHandler)
			throws Exception {
		
		// Each stored registration is turned back into a cache registration, reversing
		// createClientRegistration.
		Collection<ClientRegistration> clientRegColl = oAuth2Manager.getAllClientRegistration();
		Iterator<ClientRegistration> clientRegIterator = clientRegColl.iterator();
		while (clientRegIterator.hasNext()) {
			ClientRegistration clientRegistration = clientRegIterator.next();
			com.zallador.is.oauth.config.ClientRegistration clientreg = new com.zallador.is.oauth.config.ClientRegistration();
			clientreg.setUpdate(true);
			clientreg.setClientId(clientRegistration.getClientId());
			clientreg.setName(clientRegistration.getName());
			clientreg.setVersion(clientRegistration.getVersion());
			clientreg.setType(clientRegistration.getType());
			clientreg.setTokenLifetime(clientRegistration.getTokenLifetime());
			clientreg.setTokenRefreshLimit(clientRegistration.getTokenRefreshLimit());
			// The cache object gets the plain secret string taken from the stored secret object.
			clientreg.setClientSecret(clientRegistration.getClientSecret().getSecret());	
			clientreg.setEnabled(clientRegistration.isEnabled());
			clientreg.setNotes(clientRegistration.getNotes());
			clientreg.setApprovalPageTitle(clientRegistration.getApprovalpgTitle());
			clientreg.setApprovalPageHeading(clientRegistration.getApprovalpgHeading());
			clientreg.setApprovalPageLogoFilename(clientRegistration.getApprovalpgLogoFilename());
			clientreg.setApprovalPageFooter(clientRegistration.getApprovalpgFooter());
			clientreg.setApprovalPageFilename(clientRegistration.getApprovalpgFilename());
			clientreg.setRedirectURIs(clientRegistration.getRedirectUris());
			clientreg.setScopes(clientRegistration.getClScopes());
			// The constructor takes the flags in this order: auth code, implicit, client
			// credentials, resource owner.
			clientreg.setAllowedGrants(new AllowedGrants(clientRegistration.isAuthCodeAllowed(),
					clientRegistration.isImplicitAllowed(), clientRegistration.isClientCredentialsAllowed(), 
					clientRegistration.isResourceOwnerAllowed()));
			clientreg.setRequirePKCE(clientRegistration.getPkceType().getValue());	
			callbackHandler.process(clientreg);
		}		
	}

	/**
	 * Function that can be called to load full Refresh Token entity.
	 */
	public static final Function<String, com.zallador.is.oauth.config.RefreshToken> lazyRefreshTokenLoader = (String tokenId) -> {
		// The parameter holds a refresh token id. The query matches the record whose nested
		// refreshToken.refreshTokenId field equals it.
		Map<String, String> query = new HashMap<String, String>();
		query.put("refreshToken.refreshTokenId", tokenId);
		// A missing record gives null, so callers must handle a null result.
		MaterializedToken matToken = MaterializedTokenPersistor.getMaterializedToken(query);
		if (matToken == null)
			return null;
		RefreshToken oAuth2RefreshToken = matToken.getRefreshToken();
		com.zallador.is.oauth.config.RefreshToken refreshToken = new com.zallador.is.oauth.config.RefreshToken();
		refreshToken.setUpdate(true);
		refreshToken.setRefreshTokenId(oAuth2RefreshToken.getRefreshTokenId());
		refreshToken.setCreatedTime(oAuth2RefreshToken.getCreatedTime());
		refreshToken
				.setLastRefreshedTime(oAuth2RefreshToken.getLastRefreshedTime());
		refreshToken
				.setRemainingRefreshes(oAuth2RefreshToken.getRemainingRefreshes());
		refreshToken.setTokenId(oAuth2RefreshToken.getTokenId());
		return refreshToken;

	};

	/**
	 * Returns the loader function from this persistor
	 */
	@Override
	public Function<String, com.zallador.is.oauth.config.RefreshToken> getLazyRefreshTokenLoader() {
		return lazyRefreshTokenLoader;
	}
	
	/**
	 * Function that can be called to load full Access Token entity.
	 */
	public static final Function<String, com.zallador.is.oauth.config.AccessToken> lazyAccessTokenLoader = (String accessTokenId) -> {
		Map<String, String> query = new HashMap<String, String>();
		// The lookup is by the nested access token id field, not by the parent token id.
		query.put("accessToken.accessTokenId", accessTokenId);
		MaterializedToken matToken = MaterializedTokenPersistor.getMaterializedToken(query);
		if (matToken == null)
			return null;
		AccessToken oAuth2AccessToken = matToken.getAccessToken();
		// A record without an access part is treated like a missing one.
		if (oAuth2AccessToken == null)
			return null;
		// Check if token is expired only return if still alive
		if (oAuth2AccessToken.getExpireTime() == -1 ||
				oAuth2AccessToken.getExpireTime() >= System.currentTimeMillis()){
			// Unlike loadAccessToken, no base token is attached here.
			com.zallador.is.oauth.config.AccessToken token = new com.zallador.is.oauth.config.AccessToken();
			token.setUpdate(true);
			token.setAccessTokenId(oAuth2AccessToken.getAccessTokenId());
			token.setTokenId(oAuth2AccessToken.getTokenId());
			token.setCreatedTime(oAuth2AccessToken.getCreatedTime());
			token.setExpireTime(oAuth2AccessToken.getExpireTime());
			return token;
		}
		// An expired token also yields null, so callers cannot tell it apart from an unknown id.
		return null;
		

	};

	/**
	 * Returns the loader function from this persistor
	 */
	@Override
	public Function<String, com.zallador.is.oauth.config.AccessToken> getLazyAccessTokenLoader() {
		return lazyAccessTokenLoader;
	}
	
	/**
	 * Function that can be called to load full Token entity.
	 */
	public static final Function<String, Token> lazyTokenLoader = (String tokenId) -> {
		// The lookup is by parent token id, and the mapping matches loadTokens field for field.
		MaterializedToken oAuth2Token = MaterializedTokenPersistor.getToken(tokenId);
		if(oAuth2Token == null)
			return null;
		Token token = new Token();
		token.setUpdate(true);
		if(oAuth2Token.getAccessToken() != null){
			token.setAccessTokenId(oAuth2Token.getAccessToken().getAccessTokenId());
		}
		token.setTokenId(oAuth2Token.getTokenId());
		token.setClientId(oAuth2Token.getClientId());
		token.setOwnerId(oAuth2Token.getOwnerId());
		token.setGrantType(oAuth2Token.getGrantType());
		token.setAuthCode(oAuth2Token.getAuthCode());
		token.setTokenType(oAuth2Token.getTokenType());
		if(oAuth2Token.getRefreshToken() != null){
			token.setRefreshTokenId(oAuth2Token.getRefreshToken().getRefreshTokenId());
		}
		token.setScopes(oAuth2Token.gettScopes());
		return token;
		

	};

	/**
	 * Returns the loader function from this persistor
	 */
	@Override
	public Function<String, Token> getLazyTokenLoader() {
		return lazyTokenLoader;
	}
	
	/**
	 * Function that removes expired tokens, at most maxRows per call.
	 */
	public static final Function<Integer, Long> lazyAccessTokenRemover = (Integer maxRows) -> {
		// At most maxRows expired tokens are cleared per call, and the Long from
		// clearExpiredTokens is returned unchanged.
		return MaterializedTokenPersistor.clearExpiredTokens(maxRows);
	};

	/**
	 * Returns the expired token remover from this persistor
	 */
	@Override
	public Function<Integer, Long> expiredAccessTokensRemover() {
		return lazyAccessTokenRemover;
	}
	
}
