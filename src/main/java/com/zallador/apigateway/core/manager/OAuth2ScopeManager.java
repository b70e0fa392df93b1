package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.pg.security.IOAuth2ScopeManager;

/**
 * Class which extends the base manager for oauth2 scope handling  
 */
public final class OAuth2ScopeManager extends BaseManager<OAuth2Scope> implements IOAuth2ScopeManager {

	/**
	 * The manager's singleton instance.
	 */
	private static OAuth2ScopeManager instance = new OAuth2ScopeManager();

	/**
	 * Return the single instance of <code>OAuth2ScopeManager</code>.
	 * 
	 * @return the singleton instance
	 */
	public static OAuth2ScopeManager getInstance() {
		// The instance is created eagerly when the class loads. The constructor is public, so
		// callers can still build separate instances besides this one.
		return instance;
	}
	
	
	/**
	 * Default constructor
	 */
	public OAuth2ScopeManager() {
		super(NotifierType.OAUTH2SCOPE_MANAGER, GatewayEntityType.OAUTH2SCOPE);
	}

	/**
	 * @see com.zallador.pg.security.IOAuth2ScopeManager#saveScope(OAuth2Scope scope)
	 */
	@Override
	public void saveScope(OAuth2Scope scope) {
		// The scope is stored under its own entity id, so saving it again with the same id
		// replaces the earlier entry. A null scope throws NullPointerException.
		getPersistenceHandler().saveEntity(scope.getEntityId(), scope);
	}

	/**
	 * @see com.zallador.pg.security.IOAuth2ScopeManager#deleteScope(String scopeId)
	 */
	@Override
	public void deleteScope(String scopeId) {
		getPersistenceHandler().deleteEntity(scopeId, true);
	}

	/**
	 * @see com.zallador.pg.security.IOAuth2ScopeManager#getScope(String scopeId)
	 */
	@Override
	public OAuth2Scope getScope(String scopeId) {
		return getPersistenceHandler().getEntity(scopeId);
	}
}
