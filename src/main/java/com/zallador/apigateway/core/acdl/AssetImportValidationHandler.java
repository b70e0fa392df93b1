/*
 * Runs the pre-import checks for one archive asset and returns either a message that blocks it or
 * null. handleImport applies them in a fixed order. It first refuses an installed API that is
 * active when hot deployment is off, or undeploys the package on rollback. It then checks API name
 * and system-version conflicts, compares the installed and incoming API for hot deployment, and
 * finally validates a policy action that has no dependencies. Incoming assets are read from the
 * archive's JSON objects and mapped with Jackson, while installed state comes from the managers
 * and APIVersionChain.
 */
package com.zallador.apigateway.core.acdl;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.archiveimport.acdl.AssetImportUtils;
import com.zallador.apigateway.archiveimport.acdl.IAssetImportHandler;
import com.zallador.apigateway.archiveimport.acdl.ImportOptions;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.validators.PolicyActionValidator;
import com.zallador.pg.exceptions.PolicyValidationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.sc.LocalizedMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Asset Import Validation Handler class
 * <p>
 * Validation to check active API during Hot deployment and same API version for
 * overwrite.
 * </p>
 */
public class AssetImportValidationHandler implements IAssetImportHandler {

    public static final String BEAN_NAME = "assetImportValidationHandler";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AssetImportValidationHandler.class,
            ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);

    public String handleImport(AcdlAsset asset, ImportOptions importOptions, List<JsonNode> allObjects)
            throws AssetNotFoundException {

        String errMessage = null;
        try {
            // Without hot deployment, an installed API with this id that is active stops the
            // import at once with message 0601.0009; isAPIActive is false for every non-API type.
            if (!importOptions.isHotDeployEnabled() && isAPIActive(asset)) {
                LocalizedMessage explanation = LOG_RES.newMessage("0601.0009");
                errMessage = explanation.getMessage();
                return errMessage;
            } else if (importOptions.isRollback()) {

                // On rollback the package whose id comes from this asset's name is undeployed and
                // the asset passes with null. If undeploying throws, the exception is swallowed
                // and the remaining checks run as for a normal import.
                try {
                    deactivatePackage(asset);
                    return null;
                } catch (Exception exception) {
                    // on failure continue with the remaining checks
                }
            }
            // check for conflict between this API and Installed API
            errMessage = doesAPIWithSameNameVersionExists(asset, allObjects, importOptions.isCloseVersionGaps());
            if (errMessage != null) {
                return errMessage;
            }

            // Check for Hot deployment pre requisite
            if (importOptions.isHotDeployEnabled()) {
                // Reached only after the conflict check has returned null.
                errMessage = checkHotDeploymentPrerequisites(asset, allObjects);
                if (errMessage != null) {
                    return errMessage;
                }
            }

            // validatePolicyAction reports problems by throwing rather than by returning a
            // message; a thrown exception reaches the generic catch below, and its text becomes
            // the result.
            validatePolicyAction(asset, importOptions, allObjects);
        } catch (AssetNotFoundException e) {
            // An asset missing from the archive is not returned as an error string. It is logged
            // and written to the import log as a failed result under its display name, or its name
            // when none is set. Because errMessage is still null at every point that can throw
            // here, handleImport then returns null.
            String assetName = asset.getDisplayName();

            if (assetName == null)
                assetName = asset.getName();
            LOG_RES.logger().error("0600.9999", "Asset [" + asset.getName() + "]", e);

            importOptions.getLog().addArchiveResultFailed(asset, assetName, e.getMessage());

        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so any other failure
            // yields a non-null message.
            errMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        return errMessage;
    }

    private void validatePolicyAction(AcdlAsset asset, ImportOptions importOptions, List<JsonNode> allObjects)
            throws AssetNotFoundException, IOException, JsonParseException, JsonMappingException,
            PolicyValidationException {
        // Only policy actions are validated, and only those with no dependencies; any other asset
        // returns before the archive is read.
        if (!"PolicyAction".equals(asset.getImplementation().getType())) {
            return;
        }

        if (!asset.getDependencies().isEmpty()) {
            return;
        }

        JsonNode jsonObject = AssetImportHelper.getAssetAsJsonObjectByName(asset, allObjects);
        ObjectMapper objectMapper = new ObjectMapper();

        PolicyAction policyAction = objectMapper.readValue(jsonObject.toString(), PolicyAction.class);
        PolicyActionValidator policyActionValidator = new PolicyActionValidator();
        // The validator runs in update mode only for a customDestination template (compared
        // case-insensitively) when policy-action overwrite is enabled; e.g. template
        // "CustomDestination" with overwrite off is validated as a new action.
        boolean isUpdate = "customDestination".equalsIgnoreCase(policyAction.getTemplateKey()) && importOptions.isOverWritePolicyActions();
        policyActionValidator.validate(policyAction, isUpdate);

    }

    /**
     * Derives the package id with AssetImportUtils rather than AssetImportHelper; the caller
     * ignores the boolean result, and only a thrown exception changes its path.
     */
    private boolean deactivatePackage(AcdlAsset asset) throws Exception {
        String packageId = AssetImportUtils.getAssetId(asset.getName());
        return AssetImportHelper.getPackageManager().undeploy(packageId);
    }

    /**
     * True only for an API asset whose installed counterpart exists and reports itself active.
     */
    private boolean isAPIActive(AcdlAsset acdlAsset) throws AssetNotFoundException {
        if (!"API".equals(acdlAsset.getImplementation().getType())) {
            return false;
        }

        GatewayAPI existingApi = getInstalledAPI(acdlAsset);
        if (existingApi == null) {
            return false;
        }

        if (existingApi.getIsActive()) {
            return true;
        } else {
            return false;
        }
    }

    private GatewayAPI getInstalledAPI(AcdlAsset acdlAsset) {
        GatewayAPI api;
        String apiId = AssetImportHelper.getAssetId(acdlAsset.getName());
        api = AssetImportHelper.getApiManager().getApi(apiId);
        if (api == null) {
            return null;
        }

        return api;
    }

    private String checkHotDeploymentPrerequisites(AcdlAsset asset, List<JsonNode> allObjects) throws Exception {
        if (!"API".equals(asset.getImplementation().getType())) {
            return null;
        }

        GatewayAPI existingApi = getInstalledAPI(asset);
        if (existingApi == null) {
            return null;
        }

        if (existingApi.getIsActive() == false) {
            // Installed Api is not active continue with import asset.
            return null;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        String idRefBase = null;
        String versionRefBase = null;

        // For Hot deployment current install API and API to be deployed should
        // be same API with same version
        JsonNode jsonObject = AssetImportHelper.getAssetAsJsonObjectByName(asset, allObjects);

        // The incoming API's name and version come from its archive JSON, not from the ACDL asset.
        BaseGatewayAPI gatewayAPI = objectMapper.readValue(jsonObject.toString(), BaseGatewayAPI.class);
        idRefBase = gatewayAPI.getApiName();
        versionRefBase = gatewayAPI.getApiVersion();

        // Name and version must both match exactly, compared case-sensitively; e.g. installed
        // "Orders" 1.0 against incoming "Orders" 1.1 returns message 0601.0027 carrying both
        // pairs.
        if (existingApi.getApiVersion().equals(versionRefBase) && existingApi.getApiName().equals(idRefBase)) {
            return null;
        } else {
            LocalizedMessage explanation = LOG_RES.newMessage("0601.0027", existingApi.getApiName(),
                    existingApi.getApiVersion(), idRefBase, versionRefBase);
            return explanation.getMessage();
        }
    }

    /**
     * Collects each archive object that maps to a BaseGatewayAPI with exactly this API name. The
     * raw JSON text is checked for the name as a substring first, so only matching objects are
     * mapped. A substring such as "Order" also hits "Orders", so the exact equals on the mapped
     * name decides membership. Objects that fail to map are logged at debug level and skipped.
     */
    private static List<BaseGatewayAPI> getApisInArchiveList(String apiName,
            List<JsonNode> allObjects) {

        List<BaseGatewayAPI> apiList = new ArrayList<BaseGatewayAPI>();
        // Filter the API objects to avoid un marshalling all objects
        for (JsonNode jsonObject : allObjects) {
            if (jsonObject != null && jsonObject.toString().contains(apiName)) {
                BaseGatewayAPI foundAPI = null;
                ObjectMapper objectMapper = new ObjectMapper();
                try {
                    foundAPI = objectMapper.readValue(jsonObject.toString(), BaseGatewayAPI.class);
                } catch (IOException e) {
                    LOG_RES.logger().debugString("Exception in getApisInArchiveList(): " + e.getMessage());
                    continue;
                }
                if (foundAPI != null && apiName.equals(foundAPI.getApiName())) {
                    apiList.add(foundAPI);
                }
            }
        }
        return apiList;
    }

    private String doesAPIWithSameNameVersionExists(AcdlAsset asset,
            List<JsonNode> allObjects, boolean closeVersionGaps) throws Exception {

        if (!"API".equals(asset.getImplementation().getType())) {
            return null;
        }

        LOG_RES.logger().traceString("doesAPIWithSameNameVersionExists() for " + asset.getName() + asset.getDisplayName() + " closeVersionGaps= " + closeVersionGaps);

        ObjectMapper objectMapper = new ObjectMapper();

        try {
            JsonNode jsonObject = AssetImportHelper.getAssetAsJsonObjectByName(asset, allObjects);
            BaseGatewayAPI gatewayAPI = objectMapper.readValue(jsonObject.toString(), BaseGatewayAPI.class);

            GatewayAPI existingApi = getInstalledAPI(asset);

            // When an API with this id is already installed, the import passes only if its system
            // version equals the incoming one; any difference gives message 0601.0012 with the API
            // name.
            if (existingApi != null) {
                if (existingApi.getSystemVersion() == gatewayAPI.getSystemVersion()) {
                    return null;
                } else {
                    LocalizedMessage explanation = LOG_RES.newMessage("0601.0012",
                            gatewayAPI.getApiName());
                    return explanation.getMessage();
                }
            }

            // first time import case.
            List<BaseGatewayAPI> apiInArchiveList = getApisInArchiveList(gatewayAPI.getApiName(), allObjects);
            // With no installed APIs of this name, the asset passes when the archive holds only
            // one API of that name, or when the first one found is this asset itself.
            if (APIVersionChain.getAPIsWithVersionInfoByName(gatewayAPI.getApiName()).isEmpty())
            {
                if (apiInArchiveList.size() == 1 || apiInArchiveList.get(0).getId().equals(gatewayAPI.getId())) {
                    return null;
                }
            }

            boolean systemVersionAlreadyInstalled = systemVersionAlreadyInstalled(gatewayAPI);
            if (closeVersionGaps && !systemVersionAlreadyInstalled) {
                // gaps may be closed and this system version is not installed yet
                return null;
            }

            // Otherwise the incoming API must link to a neighbour in its version chain. Its next
            // and previous version ids are looked up among installed APIs and then in the archive.
            String nextVersion = gatewayAPI.getNextVersion();
            String prevVersion = gatewayAPI.getPrevVersion();
            GatewayAPI apiNext = null;
            GatewayAPI apiPrev = null;
            if (nextVersion != null) {
                apiNext = findInstalledAPIVersion(nextVersion, allObjects);
            }
            if (prevVersion != null) {
                apiPrev = findInstalledAPIVersion(prevVersion, allObjects);
            }

            // A system version not yet taken passes when at least one neighbour is found; e.g.
            // system version 3 whose prevVersion resolves to an installed version 2 is accepted.
            if (!systemVersionAlreadyInstalled && (apiNext != null || apiPrev != null)) {
                return null;
            }

            LocalizedMessage explanation;
            // The message depends on the cause: 0601.0029 when another API of that name already
            // holds this system version, 0601.0030 when no neighbour version could be found.
            if (systemVersionAlreadyInstalled) {
                explanation = LOG_RES.newMessage("0601.0029",
                        gatewayAPI.getApiName(), String.valueOf(gatewayAPI.getSystemVersion()));
            } else {
                explanation = LOG_RES.newMessage("0601.0030",
                        gatewayAPI.getApiName(), String.valueOf(gatewayAPI.getSystemVersion()));
            }
            return explanation.getMessage();
        } catch (Exception ex) {
            // Errors are logged and rethrown, so handleImport turns them into the returned
            // message, or into a failed log entry for AssetNotFoundException.
            LOG_RES.logger().error("0600.9999",
                    "Exception in doesAPIWithSameNameVersionExists(). Asset [" + asset.getName() + "]", ex.getCause());
            throw ex;
        }
    }

    /**
     * True when any installed API of the same name has the same system version under a different
     * id; the incoming API's own id never counts, so importing an asset over itself is not a
     * clash.
     */
    private boolean systemVersionAlreadyInstalled (BaseGatewayAPI gatewayAPI) {
        Collection<BaseGatewayAPI> installedApiList = APIVersionChain.getAPIsWithVersionInfoByName(gatewayAPI.getApiName());
        int systemVersion = gatewayAPI.getSystemVersion();
        boolean versionFound = false;
        for (GatewayAPI api : installedApiList) {
            if (systemVersion == api.getSystemVersion() && !gatewayAPI.getId().equals(api.getId())) {
                // Gateway already has this version of that API
                versionFound = true;
            }
        }

        return versionFound;
    }

    /**
     * Resolves a version id through the API manager first. When nothing is installed under that
     * id, it maps the archive's JSON object with that id, and it returns null when neither source
     * has it.
     */
    private GatewayAPI findInstalledAPIVersion(String apiId, List<JsonNode> allObjects) throws Exception {
        GatewayAPI foundAPI = null;
        ObjectMapper objectMapper = new ObjectMapper();

        if (apiId == null) {
            return null;
        }
        foundAPI = AssetImportHelper.getApiManager().getApi(apiId);

        if (foundAPI == null) {
            JsonNode jsonObject = AssetImportUtils.getJsonObjectById(apiId, allObjects);

            if (jsonObject == null) {
                return null;
            }
            foundAPI = objectMapper.readValue(jsonObject.toString(), BaseGatewayAPI.class);
        }

        return foundAPI;
    }

}
