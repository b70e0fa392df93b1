/*
 * Works out the next and previous version ids for an imported API. The constructor copies the
 * archive objects and captures the API's own links. handleApiVersionChain drops any link whose
 * target cannot be found or whose system version lies on the wrong side, and on an update falls
 * back to the stored API's links. When gaps are closed, it replaces the links with the nearest
 * stored versions of the same name by system version. Gap closing also saves those neighbours with
 * links pointing back at the API, and the final ids are written onto the API.
 */
package com.zallador.apigateway.core.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class APIVersionChain {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AssetImportValidationHandler.class, ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);
    private final  GatewayAPI gatewayAPI;
    private final List<JsonNode> allObjects;

    private String nextVersion = null;
    private String prevVersion = null;

    public APIVersionChain(GatewayAPI gatewayAPI, List<JsonNode> allObjects) {
        this.gatewayAPI = gatewayAPI;
        // The list is copied, so later changes to the caller's list do not affect lookups.
        this.allObjects = new ArrayList<>(allObjects);
        nextVersion= gatewayAPI.getNextVersion();
        prevVersion= gatewayAPI.getPrevVersion();
    }

    public void handleApiVersionChain(boolean isApiUpdate, boolean closeVersionGaps) {
        LOG_RES.logger().traceString("handleApiVersionChain() for " + gatewayAPI.getApiName() + " version: " + gatewayAPI.getApiVersion()
                + " closeVersionGaps= "+ closeVersionGaps);
        APIManager apiManager = AssetImportHelper.getApiManager();
        // For example, an API at system version 3 whose next id points at version 2 fails the
        // check, and the link is cleared.
        if (!validateNextPrevVersion(gatewayAPI, nextVersion, true)) {
            nextVersion = null;
        }
        if (!validateNextPrevVersion(gatewayAPI, prevVersion, false)) {
            prevVersion = null;
        }

        // The stored API is dereferenced without a null check, so isApiUpdate must be true only
        // when an API with this id is stored.
        if (nextVersion == null && isApiUpdate) {
            nextVersion = apiManager.getApi(gatewayAPI.getId()).getNextVersion();
        }
        if (prevVersion == null && isApiUpdate) {
            prevVersion = apiManager.getApi(gatewayAPI.getId()).getPrevVersion();
        }

        // Gap closing overrides the ids from the steps above whenever a neighbour is found; if
        // none is found in a direction, the earlier id stays.
        if (closeVersionGaps) {
            chainApisUsingSystemVersion(gatewayAPI);
        }

        gatewayAPI.setNextVersion(nextVersion);
        gatewayAPI.setPrevVersion(prevVersion);
    }

    /**
     * Validates that the next or previous version exists and that its system version
     * is higher (next) or lower (previous) than that of the given API.
     *
     * @param gatewayAPI the API whose neighbour is checked
     * @param versionId id of the neighbouring API version
     * @param nextDirection true to check a next version, false for a previous version
     * @return whether the version is a valid neighbour
     */
    private boolean validateNextPrevVersion(GatewayAPI gatewayAPI, String versionId, boolean nextDirection) {
        GatewayAPI nextGateway = APIAssetDeployer.getApiById(versionId, allObjects);
        if (nextGateway == null) {
            return false;
        }
        // Both directions use strict comparison, so a neighbour with the same system version is
        // never valid.
        int nextSystemVersion =  nextGateway.getSystemVersion();

        if(nextDirection) {
            return nextSystemVersion > gatewayAPI.getSystemVersion();
        }
        return nextSystemVersion < gatewayAPI.getSystemVersion();
    }

    private void chainApisUsingSystemVersion(GatewayAPI gatewayAPI) {
        // Stored APIs are matched on the exact name. A stored copy of this API has the same system
        // version and is excluded by the strict comparisons in both searches.
        Collection<BaseGatewayAPI> apis = getAPIsWithVersionInfoByName(gatewayAPI.getApiName());
        chainNextVersion(gatewayAPI, apis);
        chainPrevVersion(gatewayAPI, apis);
    }

    private void chainPrevVersion(GatewayAPI gatewayAPI, Collection<BaseGatewayAPI> apis) {
        int systemVersion = gatewayAPI.getSystemVersion();
        // Version 1 or lower is treated as having no predecessor; the next-version search has no
        // such shortcut.
        if (systemVersion <= 1) {
            // Nothing to do, current API is the first one
            return;
        }
        // -1 marks that no candidate has been found yet. The highest version below the API's own
        // wins: with stored versions 1, 4 and 2 and the imported API at 5, version 4 is chosen.
        int prevApiVersion = -1;
        BaseGatewayAPI prevApi = null;
        for (BaseGatewayAPI api : apis) {
            int apiSystemVersion = api.getSystemVersion();
            if(apiSystemVersion >= systemVersion){
                continue;
            }
            if(prevApiVersion == -1) {
                prevApiVersion = apiSystemVersion;
                prevApi = api;
            }

            if(apiSystemVersion > prevApiVersion){
                prevApiVersion = apiSystemVersion;
                prevApi = api;
            }
        }
        if(prevApi!= null){
            prevVersion=prevApi.getId();
            // Also points the stored neighbour's next link back to the imported API and saves it,
            // because the fetched one holds only the listed fields.
            BaseGatewayAPI storedPrevApi = DefaultAPIGatewayEngine.getInstance().getAPI(prevApi.getId());
            storedPrevApi.setNextVersion(gatewayAPI.getId());
            DefaultAPIGatewayEngine.getInstance().updateAPIAndNotify(storedPrevApi);
        }
    }

    private void chainNextVersion(GatewayAPI gatewayAPI, Collection<BaseGatewayAPI> apis) {
        int systemVersion = gatewayAPI.getSystemVersion();
        // The lowest version above the API's own wins: with the API at 2 and stored versions 1, 5
        // and 3, version 3 is chosen.
        int nextApiVersion = -1;
        BaseGatewayAPI nextApi = null;
        for (BaseGatewayAPI api : apis) {
            int apiSystemVersion = api.getSystemVersion();
            if(apiSystemVersion <=  systemVersion){
                continue;
            }
            if(nextApiVersion == -1) {
                nextApiVersion = apiSystemVersion;
                nextApi = api;
            }
            if(apiSystemVersion < nextApiVersion ){
                nextApiVersion = apiSystemVersion;
                nextApi = api;
            }
        }
        if(nextApi != null){
            nextVersion = nextApi.getId();
            // The query result holds only a few fields, so the full API is reloaded from the
            // engine before its previous link is set and saved.
            BaseGatewayAPI storedNextApi = DefaultAPIGatewayEngine.getInstance().getAPI(nextApi.getId());
            storedNextApi.setPrevVersion(gatewayAPI.getId());
            DefaultAPIGatewayEngine.getInstance().updateAPIAndNotify(storedNextApi);
        }
    }


    /**
     * Builds an equality query on apiName and returns only five fields per API, so the results are
     * partial objects suited to version comparison.
     */
    public static Collection<BaseGatewayAPI> getAPIsWithVersionInfoByName(String apiName) {
        APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        GatewayQuery.RootQuery<GatewayAPI> apiRootQuery = new GatewayQuery.RootQuery.RootQueryBuilder()
                .withQuery(((GatewayQuery.KeyValueQuery.KeyValueQueryBuilder) new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery())
                        .withValue(apiName).withKey("apiName")).build())
                .includeField("apiName")
                .includeField("id")
                .includeField("type")
                .includeField("apiVersion")
                .includeField("systemVersion")
                .build();

        return mgr.getAPIByQuery(apiRootQuery);
    }
}
