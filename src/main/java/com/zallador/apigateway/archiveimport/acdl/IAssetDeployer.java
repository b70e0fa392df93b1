/*
 * Declares how an archive asset is put into the gateway and taken out again. deploy receives the
 * asset, every parsed JSON object, the import options and the importer, and returns an ArchiveLog.
 * The other operations undeploy with aliases, update application registration and API-application
 * links, activate a global policy and hot-deploy one GatewayAPI.
 */
package com.zallador.apigateway.archiveimport.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.util.Collection;
import java.util.List;

public interface IAssetDeployer {

	String BEAN_NAME = "assetDeployer";
	
	/**
	 * This method deploys the asset
	 * 
	 * @param acdl
	 * @param allObjects
	 * @param importOptions
	 * @param acdlImporter
	 * @throws Exception
	 */

	ArchiveLog deploy(AcdlAsset acdl, List<JsonNode> allObjects, ImportOptions importOptions,
			ACDLImporter acdlImporter) throws Exception;

	void undeploy(AcdlAsset acdl, List<JsonNode> assetAliases);

	void updateRegisteredApplicationDetails(AcdlAsset acdl, List<JsonNode> assetAliases) throws Exception;

	void updateAPIApplicationAssociation(AcdlAsset acdl, Collection<String> assets, List<JsonNode> assetAliases,
			boolean overWriteFlag) throws Exception;

	List<IAssetImportHandler> getHandlers();

	void hotDeploy(GatewayAPI api);

	void activateGlobalPolicy(AcdlAsset acdl, List<JsonNode> aliases) throws Exception;

}
