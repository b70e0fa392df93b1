/*
 * Stores gateway scopes through the inherited persistence handler, reading them by id or all at
 * once, saving them and deleting them, with a cluster notification on save and delete. It also
 * works back from scope ids to the APIs those scopes name and passes the API ids to the APIManager
 * bean to collect soft dependencies. getMappedAuthServerScopeForAPiScope scans every stored
 * gateway scope to turn an API scope and an auth server alias into auth server scope names.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.api.model.solution.IGatewayScopeManager;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class GatewayScopeManager extends BaseManager<GatewayScope> implements IGatewayScopeManager {
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(GatewayScopeManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private static final PGLogger logger = LOG_RES.logger();
	
	public GatewayScopeManager() {
		super(NotifierType.GATEWAY_SCOPE_MANAGER, GatewayEntityType.GATEWAY_SCOPE);
	}

	@Override
	public GatewayScope getGatewayScope(String scopeId) {
		return getPersistenceHandler().getEntity(scopeId);
	}

	public Collection<GatewayScope> getGatewayScopes() {
		return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
	}

	@Override
	public GatewayScopeManager updateGatewayScope(GatewayScope gatewayScope) {
		// A null scope is a no-op that still returns this, so chained calls keep working.
		if(gatewayScope == null) {
			return this; 
		}
		// The save comes before the notification, so if saveEntity throws, no update notification
		// is sent.
		getPersistenceHandler().saveEntity(gatewayScope.getEntityId(), gatewayScope);
		sendUpdateNotification(gatewayScope.getId());
		return this;
	}

	/**
	 * Same lookup as getGatewayScope, plus trace logging; a missing id yields null rather than an
	 * exception.
	 */
	public GatewayScope get(String gatewayScopeId) {
		if (logger.isTraceEnabled()) {
			logger.traceString("get GatewayScope  " + gatewayScopeId);
		}
		GatewayScope gatewayScope = getPersistenceHandler().getEntity(gatewayScopeId);

		if (gatewayScope == null) {
			logger.traceString("No GatewayScope exists with id " + gatewayScopeId);
		}
		return gatewayScope;
	}

	/**
	 * The notification goes out before the entity is removed. If it throws, the entity stays. Any
	 * exception is logged and rethrown, so callers see the failure and deleteEntities stops at that
	 * id.
	 */
	public void delete(String gatewayScopeId) {
		try {
			sendDeleteNotification(new NotifyData(NotifierType.GATEWAY_SCOPE_MANAGER, gatewayScopeId));
			getPersistenceHandler().deleteEntity(gatewayScopeId);
		} catch (Exception e) {
			logger.errorString("Error while deleting Gateway scope : " + gatewayScopeId + " " + e.getMessage());
			throw new RuntimeException("Error while deleting Gateway scope : " + gatewayScopeId, e);
		}
	}
	@Override
	public void deleteEntities(List<String> ids) throws Exception{
		// A null list returns at once, and an empty one loops zero times, so neither deletes
		// anything.
		if(ids==null)
			return;
		for (String gatewayScopeId : ids) {
			delete(gatewayScopeId);
		}
	}
	
	@Override
	public void getSoftDependencies(Map<String, List<Map<String, String>>> dependencies, List<String> values) {
		// A null or empty values list leaves dependencies untouched and never looks up APIManager.
		if(CollectionUtils.isEmpty(values))
			return;
		// APIManager is fetched by bean name on each call rather than injected, so the bean must
		// exist at call time or the cast and call fail.
		APIManager apiManager = (APIManager)ConfigProvider.getInstance().getBeanProvider().getBean("apiManager");
		// Ids are kept in a list, not a set, so an API reached through two scopes is added twice.
		List<String> apiIds = new ArrayList<String>();
		for(String scopeId : values) {
			GatewayScope gatewayScope = getGatewayScope(scopeId);
			if(gatewayScope == null || CollectionUtils.isEmpty(gatewayScope.getApiScopes()))
				continue;
			for(String apiScope : gatewayScope.getApiScopes()) {
				// Each API scope is first tried as an API id. Only if getApi returns null does the
				// query on scopes.oAuth2ScopeName run.
				GatewayAPI api = apiManager.getApi(apiScope);
				if(api != null) {
					apiIds.add(api.getId());
				} else {
					@SuppressWarnings("unchecked")
					List<BaseGatewayAPI> apisForApiScopeId = 
							(List<BaseGatewayAPI>) apiManager.getAPIByEqualQuery(null, "scopes.oAuth2ScopeName",
									apiScope);
					if (CollectionUtils.isEmpty(apisForApiScopeId)) {
						continue;
					} else {
						// Only the first API returned by the scope-name query is kept. If APIs A
						// and B both declare the OAuth2 scope read, just the id of whichever comes
						// first is added.
						apiIds.add(apisForApiScopeId.get(0).getId());
					}
				}
			}
		}
		// If no scope resolved to an API, APIManager is not called and dependencies stays as
		// passed in.
		if(CollectionUtils.isEmpty(apiIds))
			return;
		apiManager.getSoftDependencies(dependencies, apiIds);
	}
	@Override
	public List<String> getMappedAuthServerScopeForAPiScope(String apiScope, String authServerAlias) {
		LOG_RES.logger().debugString(() -> "Retrieving mapped auth server scope for apiScope : "+apiScope+" authServerAlias: "+authServerAlias);
		List<String> authServerScopeSet = new ArrayList<>();
		if(CollectionUtils.isBlank(apiScope)) {
			LOG_RES.logger().debugString("APIScope is null or empty");
			return authServerScopeSet;
		}
		if(CollectionUtils.isBlank(authServerAlias)) {
			LOG_RES.logger().debugString("Auth server alias is null or empty");
			return authServerScopeSet;
		}
		
		// Each call loads every gateway scope from the store, so the cost grows with the number of
		// scopes.
		Collection<GatewayScope> gatewayScopes = getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
		if(CollectionUtils.isEmpty(gatewayScopes)) {
			LOG_RES.logger().debugString("There are no gateway scopes defined");
			return authServerScopeSet;
		}
		for(GatewayScope gatewayScope : gatewayScopes) {
			LOG_RES.logger().traceString(() -> "Verifying GatewayScope " + gatewayScope.getId());
			List<String> apiScopes = gatewayScope.getApiScopes();
			// The match on the API scope is exact and case-sensitive, through List.contains.
			if(CollectionUtils.isEmpty(apiScopes) || !apiScopes.contains(apiScope)) {
				continue;
			}
			LOG_RES.logger().traceString(() -> "apiScope : " + apiScope + " is present in GatewayScope " + gatewayScope.getId() + " Now verifying auth server alias");
			List<GatewayScope.AuthServerScope> authServerScopes = gatewayScope.getRequiredAuthScopes();
			
			if(CollectionUtils.isEmpty(authServerScopes)) {
				LOG_RES.logger().traceString(()->"Auth server alias : "+authServerAlias+" is not present in the gateway scope : "+gatewayScope.getId());
				continue;
			} 
			for (GatewayScope.AuthServerScope authServerScope : authServerScopes) {
				if (CollectionUtils.isBlank(authServerScope.getAuthServerAlias())) {
					continue;
				}
				// Only the alias is compared case-insensitively: alias Auth1 matches a stored
				// auth1. Matches from every gateway scope that lists the API scope are added, and
				// duplicates are kept.
				if (authServerAlias.equalsIgnoreCase(authServerScope.getAuthServerAlias())
						&& !CollectionUtils.isBlank(authServerScope.getScopeName())) {
					authServerScopeSet.add(authServerScope.getScopeName());
				}
			}
			
		}
		logger.debugString(()->"List of mapped auth server scopes : "+authServerScopeSet.toString());
		return authServerScopeSet;
	}
	
}
