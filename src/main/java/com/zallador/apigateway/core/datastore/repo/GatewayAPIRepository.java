/*
 * Reads gateway APIs and, unless the query says otherwise, adds each API's published portal ids
 * and, for CentraSite-provided APIs, the CentraSite URL. The one-argument findRecords takes the
 * flag from the query context and delegates to the two-argument form, which enriches the base
 * repository's results.
 */
package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.core.utils.CentraSiteUtils;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.persistence.IPortalDeploymentManager;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Repository to hold details about gateway APIs. This repository
 * is simply an extension of GatewayElasticsearchRepository with
 * typed class defined for BaseGatewayAPI.
 *
 */
public class GatewayAPIRepository extends GatewayElasticsearchRepository<BaseGatewayAPI> {

    public static final String BEAN_NAME = "apiRepository";

    /**
     * Portal deployment manager used to look up the portals each API is published to; injected by
     * Spring or set through setMgr.
     */
    @Autowired
    private IPortalDeploymentManager mgr;

    public IPortalDeploymentManager getMgr() {
        return mgr;
    }

    public void setMgr(IPortalDeploymentManager mgr) {
        this.mgr = mgr;
    }

    public void populateAdditionalFieldsToEntities(Collection<BaseGatewayAPI> entities) {
        // Null or empty collections are left untouched, and no portal lookup is made.
        if (CollectionUtils.neitherNullNorEmpty(entities)) {
            List<String> apiList = entities.parallelStream().map(GatewayAPI::getEntityId).collect(Collectors.toList());
            // One batched lookup for all entity ids instead of one call per API.
            Map<String, List<String>> portalIdMap = mgr.findPortalId(apiList);
            entities.forEach(entity -> {
                if (entity != null && entity.getId() != null) {
                    // APIs missing from the map get an empty list.
                    entity.setPublishedPortals(portalIdMap.getOrDefault(entity.getId(), Collections.emptyList()));
                    if (entity.isCentraSiteProvider()) {
                        entity.setCentraSiteURL(
                                CentraSiteUtils.getCentraSiteURL()
                        );
                    }
                }
            });
        }
    }

 @Override
     public List<BaseGatewayAPI> findRecords(GatewayQuery.RootQuery<BaseGatewayAPI> query) {
         boolean populateDeploymentDetails = true;

         // Defaults to true when the context or the flag is absent; the value is read through
         // toString and parseBoolean, so "TRUE" gives true and "yes" gives false.
         if (query.getQueryContext() != null && query.getQueryContext().get("populate.deployment.details") != null) {
             populateDeploymentDetails = Boolean
                     .parseBoolean(query.getQueryContext().get("populate.deployment.details").toString());
         }

         return findRecords(query, populateDeploymentDetails);
     }

    public List<BaseGatewayAPI> findRecords(GatewayQuery.RootQuery<BaseGatewayAPI> query, boolean populateAdditionalFields) {
        List<BaseGatewayAPI> records = super.findRecords(query);
        if (populateAdditionalFields) {
            populateAdditionalFieldsToEntities(records);
        }
        return records;
    }
}
