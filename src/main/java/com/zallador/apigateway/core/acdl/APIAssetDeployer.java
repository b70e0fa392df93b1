/*
 * Deploys one API object from an import archive into the gateway engine. importApi reads the JSON
 * into a BaseGatewayAPI and upgrades older export models. It then compares the result with any API
 * already registered under the same id to settle the final active and tracing state, to decide
 * whether the running API is deactivated first, and to decide whether the import is skipped when
 * overwriting is off. It then repairs the version chain through APIVersionChain, registers the API
 * with an audit event, attaches a team when no access control list exists, relinks stored
 * neighbours and activates the API if required. Each outcome goes into the shared ArchiveLog as
 * success, warning or not-overwritten.
 */
package com.zallador.apigateway.core.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.APIResponse;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationMessage;
import com.zallador.apigateway.api.model.team.AccessControlList;
import com.zallador.apigateway.archiveimport.acdl.ArchiveLog;
import com.zallador.apigateway.archiveimport.acdl.AssetImportUtils;
import com.zallador.apigateway.archiveimport.acdl.ImportOptions;
import com.zallador.apigateway.core.api.APIGatewayEngine;
import com.zallador.apigateway.core.api.IAPIOperationsManager;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.importer.ImporterContext;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.AccessControlListManager;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.AuditlogActionType;
import com.zallador.pg.pgmen.events.AuditlogEventStatus;
import com.zallador.pg.pgmen.events.AuditlogObjectType;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class APIAssetDeployer {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(APIAssetDeployer.class, ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);
    private final ArchiveLog importLog;
    private final ImportOptions importOptions;
    /**
     * Guards the setter calls on version links in updateAPIVersionLinkedList; one lock is shared
     * by all imports run through this instance.
     */
    private Object synchronizedLock = new Object();

    /**
     * The options fix overwrite, state, hot deploy and version-gap behaviour for every API
     * imported through this instance, and the log collects one result per asset.
     */
    public APIAssetDeployer(ImportOptions importOptions, ArchiveLog importLog) {
        this.importOptions = importOptions;
        this.importLog = importLog;
    }

    /**
     * Imports the API configuration
     *
     * @param asset The asset being imported.
     * @param jsonObject The API instance to be imported.
     * @param allObjects List of all JSON objects.
     * @throws Exception
     */
    public void importApi(AcdlAsset asset, JsonNode jsonObject, List<JsonNode> allObjects) throws Exception {

        ObjectMapper mapper = new ObjectMapper();

        // Deserializes through the JSON text into the concrete BaseGatewayAPI; an object that
        // cannot be mapped throws and aborts this asset's import.
        BaseGatewayAPI gatewayAPI = mapper.readValue(jsonObject.toString(), BaseGatewayAPI.class);

        gatewayAPI.handleSchemas();

        convertToNewModel(gatewayAPI);
        APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        // The lookup uses the incoming id; a null result means the API is new, and that null test
        // drives the overwrite check, audit action and version-chain fallback below.
        BaseGatewayAPI existingApi = engine.getAPI(gatewayAPI.getId());

        // Both flags default to false, so a new API counts as inactive and untraced when the
        // archive state is not applied.
        boolean  existingApiIsActive = false;
        boolean existingApiTracingEnabled= false;
        if (existingApi != null) {
            existingApiIsActive = existingApi.getIsActive();
            existingApiTracingEnabled = existingApi.isTracingEnabled();
        }
        boolean activateApi = gatewayAPI.getIsActive();
        boolean tracingEnabled = false;
        // With state overwrite on, the archive's active flag wins and tracing ends up off;
        // otherwise the existing API's flags are kept. For example, an archive API marked active
        // over an inactive existing API, with state overwrite off, gives activateApi false.
        if (!importOptions.isOverwriteAssetState()) {
            activateApi = existingApiIsActive;
            tracingEnabled = existingApiTracingEnabled;
        }
        // The archive's own tracing flag is always discarded: the value is either false or copied
        // from the existing API.
        gatewayAPI.setTracingEnabled(tracingEnabled);
        // Deactivation happens here only when an active existing API must end up inactive and both
        // hot deploy and API overwrite are on. It runs before the new definition replaces that
        // API.
        if (!activateApi && existingApiIsActive && importOptions.isHotDeployEnabled() && importOptions.isOverWriteApis()) {
            deactivateApi(existingApi);
        }
        // With hot deploy off, or when the API should stay inactive, it is registered inactive.
        // Any activation happens later through activateApi, after registration.
        if(!importOptions.isHotDeployEnabled() || !activateApi) {
            gatewayAPI.setIsActive(false);
        }
        // Keeps the portal list of the existing API rather than the one in the archive.
        if (existingApi != null) {
            gatewayAPI.setPublishedPortals(existingApi.getPublishedPortals());
        }

        // The deactivation above also requires API overwrite, so nothing in the gateway has
        // changed when this branch returns.
        if (!importOptions.isOverWriteApis() && existingApi != null) {
            APIGatewayAssetDeployer.logAssetNotOverwritten(asset, gatewayAPI.getApiName(), importLog);
            return;
        }
        // The chain is resolved before registration so that the registered API already carries the
        // repaired next and previous ids.
        APIVersionChain apiVersion = new APIVersionChain(gatewayAPI, allObjects);
        apiVersion.handleApiVersionChain( existingApi != null, importOptions.isCloseVersionGaps());

        // If registration throws, a failed audit event is written and the exception propagates,
        // skipping team, link and activation steps.
        registerApiInEngine(jsonObject, gatewayAPI,  existingApi != null);
        associateTeamWithAssets(gatewayAPI);
        Boolean apiOverwritten =  existingApi != null;
        // Runs after registration, so the saved neighbours point at an API that is already stored.
        updateAPIVersionLinkedList(gatewayAPI, importOptions.isOverWriteApis(), allObjects);
        if (activateApi) {
            // An activation error does not throw. It is logged, recorded as an archive warning,
            // and the method returns without a success entry while the registered API stays in
            // place.
            APIResponse apiResponse = activateApi(gatewayAPI, existingApiIsActive);
            if (apiResponse.getResponseStatus() == APIResponse.ResponseStatus.ERROR) {
                String errorMessage = apiResponse.getErrorReason();
                // An enforcement validation reason replaces the plain error reason with its own
                // text.
                if(apiResponse.getReason() instanceof EnforcementValidationMessage)
                    errorMessage = apiResponse.getReason().toString();
                LOG_RES.logger().warn("0600.9999",errorMessage);
                importLog.addArchiveResultWarning(asset, gatewayAPI.getApiName(), errorMessage, apiOverwritten);
                return;
            }
        }
        importLog.addArchiveResultSuccess(asset, gatewayAPI.getApiName(), apiOverwritten);
    }

    /**
     * A team is attached only when no access control list exists yet for the API's entity id, so
     * an overwritten API keeps the list already stored.
     */
    private void associateTeamWithAssets(BaseGatewayAPI gatewayAPI) throws Exception {
        AccessControlListManager accessControlListManager = (AccessControlListManager) BeanConfigUtil.getInstance().getBean("accessControlListManager");
        AccessControlList oldAccessControlList = accessControlListManager.getAccessControlListForAssetId(gatewayAPI.getEntityId());
        if (oldAccessControlList == null) {
            TeamUtils.associateTeamWithAssets(gatewayAPI, null, GatewayEntityType.APIS);
        }
    }

    /**
     * The type-specific operations manager runs first, and the engine activates the API only on
     * SUCCESS; any other status is returned unchanged. hotDeploy is true only when the existing
     * API was active and hot deploy is enabled.
     */
    private APIResponse activateApi(BaseGatewayAPI gatewayAPI, boolean existingApiIsActive) throws Exception {
        APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        APIResponse apiResponse = new APIResponse();
        CommonUtils.setAPIResponse(gatewayAPI.getId(), apiResponse, gatewayAPI);
        IAPIOperationsManager apiOperationManager = DefaultAPIGatewayEngine.getAPIOperationManager(gatewayAPI.getType());
        boolean hotDeploy = existingApiIsActive && importOptions.isHotDeployEnabled();
        ImporterContext context = new ImporterContext();
        context.setHotDeployActive(importOptions.isHotDeployEnabled());
        // Resets the active flag to the previous state before the manager call; a new API
        // therefore enters activation as inactive.
        gatewayAPI.setIsActive(existingApiIsActive);
        gatewayAPI = apiOperationManager.activateAPI(gatewayAPI, context);
        apiResponse = context.getResponse();
        if (APIResponse.ResponseStatus.SUCCESS == apiResponse.getResponseStatus()) {
            engine.activateAPI(gatewayAPI, false, true, hotDeploy, apiResponse);
        }
        return apiResponse;
    }

    /**
     * Uses the same two steps as activation, the operations manager and then the engine, but
     * passes the context's response to the engine without checking its status.
     */
    private void deactivateApi(BaseGatewayAPI gatewayAPI) throws Exception {
        APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        IAPIOperationsManager apiOperationManager = DefaultAPIGatewayEngine.getAPIOperationManager(gatewayAPI.getType());
        ImporterContext context = new ImporterContext();
        BaseGatewayAPI baseGatewayAPI = apiOperationManager.deactivateAPI(gatewayAPI, context);
        APIResponse response = context.getResponse();
        engine.deactivateAPI(baseGatewayAPI, false, response);
    }

    /**
     * Looks in the gateway store first and falls back to the archive objects, so a stored copy
     * wins when both exist. Returns null for a null id or when the id is found in neither source.
     */
    public static GatewayAPI getApiById(String apiId, List<JsonNode> allObjects) {
        if (apiId == null) {
            return null;
        }
        APIManager apiManager = AssetImportHelper.getApiManager();
        GatewayAPI gatewayApi = apiManager.getApi(apiId);
        if (gatewayApi == null) {
            JsonNode jsonObject = AssetImportUtils.getJsonObjectById(apiId, allObjects);
            if (jsonObject == null) {
                return null;
            }
            ObjectMapper mapper = new ObjectMapper();
            try {
                gatewayApi = mapper.readValue(jsonObject.toString(), BaseGatewayAPI.class);
            } catch (IOException e) {
            }
        }
        return gatewayApi;
    }

    /**
     * Drops links to versions that exist neither in the archive nor in the gateway. For example, a
     * next version id found in neither source becomes null. A stored neighbour that is not
     * overwritten by this import is linked back to the imported API and saved.
     */
    private void updateAPIVersionLinkedList(GatewayAPI gatewayAPI, boolean isOverwriteApis, List<JsonNode> allObjects) {
        String nextVersion = gatewayAPI.getNextVersion();
        String prevVersion = gatewayAPI.getPrevVersion();
        APIManager apiManager = AssetImportHelper.getApiManager();
        // A link survives if its target is either in this archive or already stored; only a target
        // missing from both is cleared.
        if (nextVersion != null && (AssetImportUtils.getJsonObjectById(nextVersion, allObjects) == null && apiManager.getApi(nextVersion) == null)) {
            nextVersion = null;
        }
        if (prevVersion != null && (AssetImportUtils.getJsonObjectById(prevVersion, allObjects) == null && apiManager.getApi(prevVersion) == null)) {
            prevVersion = null;
        }
        synchronized (synchronizedLock) {
            gatewayAPI.setNextVersion(nextVersion);
            gatewayAPI.setPrevVersion(prevVersion);
        }

        // A neighbour that this import also overwrites is skipped here, because its own import
        // sets its links.
        if (nextVersion != null && (!isOverwriteApis || AssetImportUtils.getJsonObjectById(nextVersion, allObjects) == null)) {
            // Link the existing next version back to the imported API unless that version is overwritten by this import.
            GatewayAPI gwApiNext = apiManager.getApi(nextVersion);
            // No save happens when the neighbour already points at this API, which avoids a
            // redundant update and notification.
            if (gwApiNext != null && !gatewayAPI.getId().equals(gwApiNext.getPrevVersion())) {
                synchronized (synchronizedLock) {
                    gwApiNext.setPrevVersion(gatewayAPI.getId());
                }
                DefaultAPIGatewayEngine.getInstance().updateAPIAndNotify((BaseGatewayAPI) gwApiNext);
            }
        }

        if (prevVersion != null && (!isOverwriteApis || AssetImportUtils.getJsonObjectById(prevVersion, allObjects) == null)) {
            // Link the existing previous version forward to the imported API unless that version is overwritten by this import.
            GatewayAPI gwApiPrev = apiManager.getApi(prevVersion);
            // Mirrors the next-version step: it saves the previous neighbour only when that
            // neighbour's next link differs from this API's id.
            if (gwApiPrev != null && !gatewayAPI.getId().equals(gwApiPrev.getNextVersion())) {
                synchronized (synchronizedLock) {
                    gwApiPrev.setNextVersion(gatewayAPI.getId());
                }
                DefaultAPIGatewayEngine.getInstance().updateAPIAndNotify((BaseGatewayAPI) gwApiPrev);
            }
        }
    }

    /**
     * Converts APIs from exports without an import version or with version 10.0, 10.1 or 10.2 to the new data model.
     * @param gatewayAPI the API to convert
     */
    private void convertToNewModel(BaseGatewayAPI gatewayAPI) {
        String importVersion = importOptions.getImportVersion();
        // StringUtils.isEmpty treats null and "" alike, so an archive without an import version is
        // converted; for example, "10.3" skips conversion.
        if ( StringUtils.isEmpty(importVersion) || "10.0".equals(importVersion) || "10.1".equals(importVersion) || "10.2".equals(importVersion)) {
            gatewayAPI.convertToNewModel();
        }
    }

    /**
     * Writes exactly one audit event, UPDATE or CREATE by isApiUpdate. It is SUCCESS after
     * registration returns, or FAILED before the original exception is rethrown. The raw archive
     * JSON is the audit payload.
     */
    private static void registerApiInEngine(JsonNode jsonObject, BaseGatewayAPI gatewayAPI, boolean isApiUpdate) throws Exception {
        APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
        try {
            engine.registerAPI(gatewayAPI);
            if (isApiUpdate) {
                CoreUtils.createAuditlogEvent(gatewayAPI.getId(), AuditlogObjectType.API_MANAGEMENT.name(), jsonObject.toString(),
                        AuditlogActionType.UPDATE.name(), AuditlogEventStatus.SUCCESS, "API has been updated successfully");
            } else {
                CoreUtils.createAuditlogEvent(gatewayAPI.getEntityId(), AuditlogObjectType.API_MANAGEMENT.name(), jsonObject.toString(),
                        AuditlogActionType.CREATE.name(), AuditlogEventStatus.SUCCESS, "API has been created successfully");
            }
        } catch (Exception e) {
            if (isApiUpdate) {
                CoreUtils.createAuditlogEvent(gatewayAPI.getId(), AuditlogObjectType.API_MANAGEMENT.name(), jsonObject.toString(),
                        AuditlogActionType.UPDATE.name(), AuditlogEventStatus.FAILED, "API update operation has been failed");
            } else {
                CoreUtils.createAuditlogEvent(gatewayAPI.getId(), AuditlogObjectType.API_MANAGEMENT.name(), jsonObject.toString(),
                        AuditlogActionType.CREATE.name(), AuditlogEventStatus.FAILED, "API create operation has been failed");
            }
            throw e;
        }
    }
}
