package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.oauth2.AccessToken;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.oauth2.MaterializedToken;
import com.zallador.apigateway.api.model.oauth2.RefreshToken;
import com.zallador.apigateway.api.model.oauth2.ScopeData;
import com.zallador.apigateway.api.model.oauth2.Token;
import com.zallador.apigateway.core.persistence.handlers.oauth2.OAuth2PersistenceHandler;
import com.zallador.pg.api.IBaseManager;

import java.util.Collection;
import java.util.List;

/**
 * Manager for OAuth2 scope data and client registrations, holding the OAuth2 persistence handlers.
 */
public class OAuth2Manager implements IBaseManager {

	/**
	 * Every handler is injected through its setter, and none is checked. Calling a method that
	 * uses a handler that was never set throws NullPointerException.
	 */
	private OAuth2PersistenceHandler<ScopeData> scopePersistenceHandler;
	private OAuth2PersistenceHandler<ClientRegistration> clientRegistrationPersistenceHandler;
	private OAuth2PersistenceHandler<MaterializedToken> materializedTokenOAuth2PersistenceHandler;
	private OAuth2PersistenceHandler<AccessToken> accessTokenOAuth2PersistenceHandler;
	private OAuth2PersistenceHandler<RefreshToken> refreshTokenOAuth2PersistenceHandler;
	private OAuth2PersistenceHandler<Token> tokenOAuth2PersistenceHandler;

	public static final String BEAN_NAME = "coreOAuth2Manager"; 

	public OAuth2PersistenceHandler<ClientRegistration> getClientRegistrationPersistenceHandler() {
		return clientRegistrationPersistenceHandler;
	}

	public void setClientRegistrationPersistenceHandler(OAuth2PersistenceHandler<ClientRegistration> clientRegistrationPersistenceHandler) {
		this.clientRegistrationPersistenceHandler = clientRegistrationPersistenceHandler;
	}

	public OAuth2PersistenceHandler<ScopeData> getScopePersistenceHandler() {
		return scopePersistenceHandler;
	}

	public void setScopePersistenceHandler(OAuth2PersistenceHandler<ScopeData> scopePersistenceHandler) {
		this.scopePersistenceHandler = scopePersistenceHandler;
	}

	public OAuth2PersistenceHandler<MaterializedToken> getMaterializedTokenOAuth2PersistenceHandler() {
		return materializedTokenOAuth2PersistenceHandler;
	}

	public void setMaterializedTokenOAuth2PersistenceHandler(OAuth2PersistenceHandler<MaterializedToken> materializedTokenOAuth2PersistenceHandler) {
		this.materializedTokenOAuth2PersistenceHandler = materializedTokenOAuth2PersistenceHandler;
	}

	/*********************** SCOPE DATA *****************************************************************/
	
	/**
	 * Saving scope using the scopePersistenceHandler
	 * 
	 * @param scopeData
	 */
	public void saveScopeData(ScopeData scopeData) {
		scopePersistenceHandler.save(scopeData);
	}

	/**
	 * Delete scope - search the scope with the scopeDataName and delete it using the scopePersistenceHandler
	 * 
	 * @param scopeDataName
	 * @throws Exception 
	 */
	public void deleteScopeData(String scopeDataName) throws Exception {
		// The record is looked up first, and the delete uses its stored name rather than the
		// argument. An unknown name is a silent no-op.
		ScopeData scopeData = getScopeData(scopeDataName);
		if(scopeData != null) { 
			scopePersistenceHandler.delete(scopeData.getName());
		}
	}

	/**
	 * Get the scope - search the scope with Id 
	 */
	public ScopeData getScopeData(String id){
		return scopePersistenceHandler.get(id);
	}

	/**
	 * Get all the scopes. Using the scopePersistenceHandler, load the scopes and returns them 
	 * 
	 */
	public Collection<ScopeData> getAllScopeData(){
		return scopePersistenceHandler.getAll();
	}

	/*********************** Client Registration ****************************************************/

	/**
	 * Saving ClientRegistration using the clientRegistrationPersistenceHandler
	 * 
	 * @param clientRegistration
	 */
	public void saveClientRegistration(ClientRegistration clientRegistration) {
		clientRegistrationPersistenceHandler.save(clientRegistration);
	}

	/**
	 * Delete ClientRegistration - search the ClientRegistration with the clientRegistrationId and delete it using the ClientRegistrationPersistenceHandler
	 * 
	 * @param clientRegistrationId
	 * @throws Exception 
	 */
	public void deleteClientRegistration(String clientRegistrationId) throws Exception {
		// The delete is keyed by the stored record's client id, not the id passed in. An unknown
		// id deletes nothing and throws nothing.
		ClientRegistration clientRegistration = getClientRegistration(clientRegistrationId);
		if(clientRegistration != null) { 
			clientRegistrationPersistenceHandler.delete(clientRegistration.getClientId());
		}
	}

	/**
	 * Get the ClientRegistration - search the ClientRegistration with Id 
	 */
	public ClientRegistration getClientRegistration(String id){
		return clientRegistrationPersistenceHandler.get(id);
	}

	/**
	 * Get all the ClientRegistration. Using the ClientRegistrationPersistenceHandler, load the ClientRegistration and returns it 
	 * 
	 */
	public Collection<ClientRegistration> getAllClientRegistration(){
		return clientRegistrationPersistenceHandler.getAll();
	}
	
	/*********************** TOKEN PART *****************************************************************/
	
	/**
	 * Deletes all the scope data
	 * @throws Exception 
	 */
	public void deleteAllTokens() throws Exception{
		// Only scope data is removed here. None of the token handlers are touched.
		deleteAllScopeData();
	}
	
	/**
	 * Deletes all the scope data
	 * @throws Exception
	 */
	private void deleteAllScopeData() throws Exception{
		// The full list is loaded once, then each entry is deleted by name. Each delete looks the
		// entry up again, so an entry removed in between is skipped by the null check.
		Collection<ScopeData> allScopeData = scopePersistenceHandler.getAll();
		for(ScopeData scopeData : allScopeData){
			deleteScopeData(scopeData.getName());
		}
	}

	public OAuth2PersistenceHandler<AccessToken> getAccessTokenPersistenceHandler() {
		return accessTokenOAuth2PersistenceHandler;
	}

	public void setAccessTokenPersistenceHandler(OAuth2PersistenceHandler<AccessToken> accessTokenOAuth2PersistenceHandler) {
		this.accessTokenOAuth2PersistenceHandler = accessTokenOAuth2PersistenceHandler;
	}

	public OAuth2PersistenceHandler<RefreshToken> getRefreshTokenPersistenceHandler() {
		return refreshTokenOAuth2PersistenceHandler;
	}

	public void setRefreshTokenPersistenceHandler(OAuth2PersistenceHandler<RefreshToken> refreshTokenOAuth2PersistenceHandler) {
		this.refreshTokenOAuth2PersistenceHandler = refreshTokenOAuth2PersistenceHandler;
	}

	public OAuth2PersistenceHandler<Token> getTokenPersistenceHandler() {
		return tokenOAuth2PersistenceHandler;
	}

	public void setTokenPersistenceHandler(OAuth2PersistenceHandler<Token> tokenOAuth2PersistenceHandler) {
		this.tokenOAuth2PersistenceHandler = tokenOAuth2PersistenceHandler;
	}

	

	/**
	 * @see IBaseManager#deleteEntities(List)
	 */
	@Override
	public void deleteEntities(List<String> entityIds) throws Exception {
		// Every id is treated as a scope name. The first exception ends the loop, and deletions
		// already done stay in place. A null list throws NullPointerException.
		for (String id : entityIds) {
			this.deleteScopeData(id);
		}
	}
}
