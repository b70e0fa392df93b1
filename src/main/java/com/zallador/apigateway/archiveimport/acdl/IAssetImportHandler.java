/*
 * Declares one import step for an archive asset: given the asset, the options and its aliases it
 * returns a String, and may throw AssetNotFoundException.
 */
package com.zallador.apigateway.archiveimport.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.util.List;

public interface IAssetImportHandler {

	String handleImport(AcdlAsset acdl, ImportOptions importOptions, List<JsonNode> assetAliases) throws AssetNotFoundException;

}
