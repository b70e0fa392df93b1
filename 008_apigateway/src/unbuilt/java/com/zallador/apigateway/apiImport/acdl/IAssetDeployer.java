package com.zallador.apigateway.apiImport.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.util.Collection;
import java.util.List;

/**
 * This interface is used for invoking  API Gateway model for deploying assets.
 */
public interface IAssetDeployer {
    /**
     * Bean lookup key. AssetImporter and HotAPIUpdater fetch the deployer from the bean provider
     * under this name.
     */
    String BEAN_NAME = "assetDeployer";
    /**
     * Function used for deploy asset.
     * @param asset which to be deployed
     * @param assetList list of all assets details in the archive
     * @return archivelog object
     */
    ArchiveLog deploy(AcdlAsset asset, List<JsonNode> assetList, ImportOptions importOptions) throws Exception;

    /**
     * Revert the already imported asset.
     * @param asset which to be reverted
     * @param assetList list of all assets details in the archive
     */
    void undeploy(AcdlAsset asset, List<JsonNode> assetList);

    /**
     * Updates Registered application details
     * @param assetList list of all assets details in the archive
     */
    void updateRegisteredApplicationDetails(AcdlAsset asset, List<JsonNode> assetList) throws Exception;

    /**
     * Updates API and Application association
     * @param asset which needs to be updated
     * @param assetList list of all assets details in the archive
     */
    void updateAPIApplicationAssociation(AcdlAsset asset, Collection<String> apiAssetIdList, List<JsonNode> assetList) throws Exception;

    /**
     * Returns the registered asset import handlers.
     */
    List<IAssetImportHandler> getHandlers();

    /**
     * Called by HotAPIUpdater once per API linked to an overwritten policy, except for APIs the
     * archive itself overwrites.
     */
    void hotDeploy(GatewayAPI api);

    /**
     * Activates the global policy asset
     */
    void activateGlobalPolicy(AcdlAsset asset, List<JsonNode> assetList) throws Exception;
}
