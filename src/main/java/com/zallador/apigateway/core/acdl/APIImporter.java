/*
 * Handles undo and skip for API assets during archive import. Undoing an import first reverses the
 * API's policy dependency through a PolicyImporter built on this importer, then deactivates and
 * deletes the API and its access control list, and logs the asset. Undoing an export and skipping
 * an asset both also cascade to the policy dependency.
 */
package com.zallador.apigateway.core.acdl;

import com.zallador.apigateway.archiveimport.acdl.AssetImporter;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.utils.TeamUtils;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.util.Collection;

public class APIImporter extends AssetImporter {
    /**
     * The engine singleton is captured once per importer.
     */
    private final DefaultAPIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();

    @Override
    public void undoImport(AcdlAsset asset) throws AssetNotFoundException {
        // The model is read from the archive's asset list and may be null, which deleteAsset
        // tolerates.
        BaseGatewayAPI gatewayAPI = AssetImportHelper.getAPIGatewayModel(asset, getAssetList(), BaseGatewayAPI.class);
        // Get policy dependency
        AssetImporter policyImporter = new PolicyImporter(this);
        getLogger().traceString(() -> "Removing asset [" + asset.getDisplayName() + "] dependency");
        removePolicyDependency(asset, policyImporter::undoImport);
        getLogger().debugString(() -> "Deleting Asset [" + asset.getDisplayName() + "]");
        deleteAsset(gatewayAPI);
        addToLog(asset);
    }

    @Override
    public void undoExport(AcdlAsset asset) throws AssetNotFoundException {
        super.undoExport(asset);

        // Get policy dependency
        AssetImporter policyImporter = new PolicyImporter(this);
        removePolicyDependency(asset, policyImporter::undoImport);
    }

    @Override
    public void skipAssets(AcdlAsset asset, Collection<String> skippedAssets, String explanation) throws AssetNotFoundException {
        super.skipAssets(asset, skippedAssets, explanation);

        // Skip policy dependency
        skipDependentAsset(asset, "Policy", skippedAssets, explanation);
    }

    /**
     * Acts only when the API is still stored. An active API is deactivated, then deleted, then its
     * access control list is removed. Any exception stops the remaining steps and is logged with
     * its stack trace instead of propagating.
     */
    private void deleteAsset(BaseGatewayAPI gatewayAPI) {
        if (gatewayAPI != null && AssetImportHelper.getApiManager().getApi(gatewayAPI.getId()) != null) {
            try {
                if (gatewayAPI.getIsActive()) {
                    engine.deactivateAPI(gatewayAPI, false, null);
                }
                engine.deleteAPI(gatewayAPI);
                TeamUtils.deleteAccessControlListForAssetId(gatewayAPI.getId());
            } catch (Exception e) {
                getLogger().errorStackTrace(e.getMessage(), e);
            }
        }
    }

}
