/*
 * Reverts or skips an imported subscriptions asset along with its dependent applications. Undoing
 * an import first runs the base undo on each dependency that resolves to an Application asset,
 * then deletes the subscriptions through the subscription manager via deleteAsset, and logs the
 * asset. Undoing an export runs the base undo on the asset first and then on those same
 * applications.
 */
package com.zallador.apigateway.core.acdl;

import com.zallador.apigateway.archiveimport.acdl.AssetImporter;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.zallador.apigateway.core.manager.SubscriptionManager;
import com.zallador.apigateway.packages.Subscriptions;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;

import java.util.Collection;
import java.util.List;

public class SubscriptionImporter extends AssetImporter {

	/**
	 * Does undo import on subscriptions object
	 *
	 * @param asset
	 * @throws AssetNotFoundException
	 */
	@Override
	public void undoImport(AcdlAsset asset) throws AssetNotFoundException {

		Subscriptions subscriptions = AssetImportHelper.getAPIGatewayModel(asset, getAssetList(), Subscriptions.class);

		getLogger().traceString(() -> "Removing asset [" + asset.getDisplayName() + "] dependency");
		// Only Application dependencies reach the callback; dependencies of other types are left
		// in place.
		removeSubscriptionsDependency(asset, (target) -> super.undoImport(target));

		final SubscriptionManager subscriptionManager = AssetImportHelper.getSubscriptionManager();

		getLogger().debugString(() -> "Deleting Asset [" + asset.getDisplayName() + "]");
		// Hands deleteAsset the manager's getSubscriptions lookup and its delete operation.
		deleteAsset(subscriptions, subscriptionManager::getSubscriptions, subscriptionManager::delete);

		addToLog(asset);
	}

	@Override
	public void undoExport(AcdlAsset asset) throws AssetNotFoundException{
        super.undoExport(asset);
        // Reverse of the import order: the asset's own export is undone before its applications.
        removeSubscriptionsDependency(asset, (target) -> super.undoExport(target));
    }

	@Override
	public void skipAssets(AcdlAsset asset, Collection<String> skippedAssets, String explanation) throws AssetNotFoundException {
		super.skipAssets(asset,skippedAssets,explanation);
		// Passes the Application type so dependent applications are skipped along with the
		// subscriptions.
		skipDependentAsset(asset,"Application", skippedAssets,explanation);
	}

	private void removeSubscriptionsDependency(AcdlAsset asset, UndoAsset undoAsset)
			throws AssetNotFoundException {
		List<AcdlAssetDependency> dependencies = asset.getDependencies();

		if(CollectionUtils.neitherNullNorEmpty(dependencies)){
			for(AcdlAssetDependency dependency : dependencies){
				AcdlAsset depAsset = getDependentAsset(dependency.getDependency());
				// The type match ignores case, so APPLICATION and application both count;
				// dependencies that do not resolve are skipped without a log entry.
				if(depAsset != null && "Application".equalsIgnoreCase(depAsset.getImplementation().getType())) {
					undoAsset.undo(depAsset);
				}
			}
		}
	}

}
