package com.zallador.apigateway.apiImport.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.apiImport.acdl.exception.AssetNotFoundException;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.util.List;

/**
 * Handler for importing a single asset.
 */
public interface IAssetImportHandler {
    /**
     * Function used for importing the asset
     * @param asset which to be imported
     * @param importOptions overwrite options which is used for reimport the asset
     * @param assetList list of all assets details in the archive
     */
    String handleImport(AcdlAsset asset, ImportOptions importOptions, List<JsonNode> assetList)  throws AssetNotFoundException;


}
