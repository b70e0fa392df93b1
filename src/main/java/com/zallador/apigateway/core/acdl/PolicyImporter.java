/*
 * Reverts or skips an imported policy asset together with the assets it depends on. Undoing an
 * import first runs the base importer's undo on every resolvable dependency, then deletes the
 * policy through the policy manager if it still exists, then logs the asset. Undoing an export
 * runs the base undo on the policy first and then on its dependencies. Both paths share one
 * dependency walk that takes the undo step as a callback.
 */
package com.zallador.apigateway.core.acdl;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.archiveimport.acdl.AssetImporter;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;

import java.util.Collection;
import java.util.List;

public class PolicyImporter extends AssetImporter {

	public PolicyImporter() {
	}

	public PolicyImporter(AssetImporter src){
		super(src);
	}
	/**
	 * Does undo import on policy object
	 *
	 * @param asset
	 * @throws AssetNotFoundException
	 */
	@Override
	public void undoImport(AcdlAsset asset) throws AssetNotFoundException {

		// Resolved before the dependencies are undone; a null result is tolerated later by
		// deletePolicy.
		Policy policy = AssetImportHelper.getAPIGatewayModel(asset, getAssetList(), Policy.class);

		getLogger().traceString(() -> "Removing asset [" + asset.getDisplayName() + "] dependency");
		// The callback sends each dependency to the base class undo, not to this override, so
		// dependencies are undone as plain assets.
		removePolicyActionDependency(asset, (target) -> super.undoImport(target));

		getLogger().debugString(() -> "Deleting Asset [" + asset.getDisplayName() + "]");
		deletePolicy(policy);

		addToLog(asset);
	}

	@Override
	public void undoExport(AcdlAsset asset) throws AssetNotFoundException{
        super.undoExport(asset);
        // Reverse of the import order: the policy's own export is undone before its dependencies.
        removePolicyActionDependency(asset, (target) -> super.undoExport(target));
    }

	@Override
	public void skipAssets(AcdlAsset asset, Collection<String> skippedAssets, String explanation) throws AssetNotFoundException {
		super.skipAssets(asset,skippedAssets, explanation);
		// Passes the PolicyAction type so dependent policy action assets are skipped along with
		// the policy, with the same explanation.
		skipDependentAsset(asset,"PolicyAction", skippedAssets,explanation);
	}

	private void deletePolicy(final Policy policy){
		final PolicyManager policyManager = AssetImportHelper.getPolicyManager();
		// Deletes only when the policy was resolved and the manager still holds one with that id,
		// so a missing policy does nothing.
		if(policy != null && policyManager.getPolicy(policy.getId()) != null) {
			try {
				policyManager.deletePolicy(policy.getId());
			} catch (Exception ex) {
				// Failures are logged with their stack trace and swallowed, so undoImport still
				// reaches addToLog.
				getLogger().errorStackTrace(ex.getMessage(), ex);
             }
        }
	}

	/**
	 * Undoes dependencies in list order through the callback. An unresolvable dependency is
	 * skipped, and the remaining ones are still undone.
	 */
	private void removePolicyActionDependency(AcdlAsset asset, UndoAsset undoAsset)throws AssetNotFoundException{
		List<AcdlAssetDependency> dependencies = asset.getDependencies();

		if(CollectionUtils.neitherNullNorEmpty(dependencies)){
			for(AcdlAssetDependency dependency : dependencies){
				AcdlAsset depAsset = getDependentAsset(dependency.getDependency());
				if(depAsset == null) {
					getLogger().debugString(() -> "dependency - " + dependency.getDependency() + " not available ");
					continue;
				}
                undoAsset.undo(depAsset);
			}
		}
	}

}
