/*
 * Implements IOAuth2Persistence by passing each call straight to one OAuth2Repository. It adds two
 * extra operations: a lookup by a map of field values and a delete by query.
 */
package com.zallador.apigateway.core.persistence.handlers.oauth2;

import com.zallador.apigateway.core.datastore.repo.OAuth2Repository;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.Collection;
import java.util.Map;

public class OAuth2PersistenceHandler<T> implements IOAuth2Persistence<T> {

    private OAuth2Repository<T> oAuth2Repository;

    public OAuth2PersistenceHandler(OAuth2Repository<T> oAuth2Repository) {
        this.oAuth2Repository = oAuth2Repository;
    }

    @Override
    public void save(T token) {
        oAuth2Repository.index(token);
    }

    @Override
    public T get(String id) {
        return oAuth2Repository.findOne(id);
    }

    @Override
    public void delete(String id) {
        oAuth2Repository.delete(id);
    }

    @Override
    public Collection<T> getAll() {
        return oAuth2Repository.findAll();
    }

    /**
     * Passes the whole key-value map to the repository's byFilter and returns its result
     * unchanged.
     */
    public Collection<T> findByKeyValue(Map<String, String> keyValues) {
        return oAuth2Repository.byFilter(keyValues);
    }

    /**
     * Passes the query, the maxDocuments limit and a fixed true flag to the repository, and
     * returns the count the repository reports.
     */
    public long deleteByQuery(GatewayQuery.RootQuery<Void> query, int maxDocuments) {
        return oAuth2Repository.deleteByQuery(query, maxDocuments, true);
    }


}
