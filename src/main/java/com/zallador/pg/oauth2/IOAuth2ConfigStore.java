/*
 * Contract for an OAuth2 configuration store. It covers client registrations, looked up by id or
 * by alias and client name, tokens listed per client, scope mappings by name, token generator
 * settings, and access token retrieval through an IData pipeline.
 */
package com.zallador.pg.oauth2;

import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.pg.consumers.oauth2.VerificationResult;
import com.zallador.pg.oauth2.exceptions.ConfigStoreException;
import com.wm.data.IData;

import java.util.List;

public interface IOAuth2ConfigStore {
	public ClientRegistration getClientRegUsingClientName(String aliasName, String clientName)throws ConfigStoreException;
	/**
	 * Stores a registration under an alias together with its dynamic registration config.
	 */
	public void storeClientRegistration(String aliasName, ClientRegistration clientReg, DynamicClientRegistrationConfig config) throws ConfigStoreException;
	public ClientRegistration getClientRegistration(String clientId) throws ConfigStoreException;
	public ClientRegistration registerClient(ClientRegistration clientReg, DynamicClientRegistrationConfig config) throws ConfigStoreException;
	public void removeClientRegistration(String clientId) throws ConfigStoreException;
	List<Token> listTokens(String clientId);
	void removeToken(String tokenId);
	/**
	 * Returns nothing, so any result must travel back through the pipeline argument.
	 */
	public void getAccessToken(IData pipeline) throws Exception;
	
	public Scope getScopeMapping(String name);
	public void removeScopeMapping(String name) throws ConfigStoreException;
	public void storeScopeMapping(String name, Scope allowedScope) throws ConfigStoreException;
	public void setOAuthSettings(AuthServerAlias.TokenGeneratorConfig tokenGen) throws Exception;
	public AuthServerAlias.TokenGeneratorConfig getOAuthSettings();
	/**
	 * Implementers that do not override this return null, so callers must handle a null result.
	 */
	public default VerificationResult validate(String aliasName){
		return null;
	}
	
}
