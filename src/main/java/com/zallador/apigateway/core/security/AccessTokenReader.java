/*
 * Looks up a materialized token by its access token id for a cache that reads through to
 * persistence. It gets the cluster persistence handler for materialized tokens and queries on the
 * access token id field. It returns the first match after reloading it, or null when nothing
 * matches.
 */
package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.oauth2.MaterializedToken;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.persistence.handlers.cluster.ClusterPersistenceHandlerFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AccessTokenReader implements GatewayCache.Reader<String, MaterializedToken> {

    @Override
    public MaterializedToken read(String key) {
    	PersistenceHandler.GatewayPersistenceHandler<String, MaterializedToken> persistenceHandler =
                ClusterPersistenceHandlerFactory.getInstance().getPersistenceHandler(GatewayEntityType.MATERIALIZED_TOKEN);
        Map<String, String> queryMap = new HashMap<>();
        // The cache key is matched against the nested access token id field of stored materialized
        // tokens.
        queryMap.put("accessToken.accessTokenId", key);
        GatewayQuery.RootQuery<MaterializedToken> query = GatewayQueryHelper.buildKeyValueQuery(queryMap);
        Collection<MaterializedToken> mTokens = persistenceHandler.getAllByQuery(query);
        
        if (mTokens != null && !mTokens.isEmpty()) {
        	// Reload the matching token entity in the persistence handler before returning it
        	persistenceHandler.unload(mTokens.iterator().next().getEntityId());
        	persistenceHandler.load(mTokens.iterator().next().getEntityId());
        	// When several tokens match, only the first in iteration order is reloaded and
        	// returned.
        	return mTokens.iterator().next();
        }
        return null;
    }
}
