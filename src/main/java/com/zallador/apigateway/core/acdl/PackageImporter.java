/*
 * Undoes or skips a package asset together with its dependent policies, using removal, logging and
 * skipping helpers inherited from AssetImporter.
 */
package com.zallador.apigateway.core.acdl;

import com.zallador.apigateway.archiveimport.acdl.AssetImporter;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.zallador.apigateway.core.manager.PackageManager;
import com.zallador.apigateway.packages.Package;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.util.Collection;

/**
 * Provides support to undo imports/exports for a WmApiGateway Package as an ACDL asset
 *
 */
public class PackageImporter extends AssetImporter {

    /**
     * @see com.zallador.apigateway.archiveimport.acdl.AssetImporter#undoImport(com.webmethods.deployer.common.acdl.AcdlAsset)
     */
    @Override
    public void undoImport(AcdlAsset asset) throws AssetNotFoundException {
        // The package model is resolved from the asset list before anything is removed.
        Package pkg = AssetImportHelper.getAPIGatewayModel(asset, getAssetList(), Package.class);

        PolicyImporter policyImporter = new PolicyImporter(this);
        getLogger().traceString(() -> "Removing asset [" + asset.getDisplayName() + "] dependency");
        // A PolicyImporter built on this importer undoes the dependent policies before the package
        // itself is deleted.
        removePolicyDependency(asset, policyImporter::undoImport);

        PackageManager packageManager = AssetImportHelper.getPackageManager();
        getLogger().debugString(() -> "Deleting Asset [" + asset.getDisplayName() + "]");
        // Deletion goes through PackageManager's get and delete, passed as method references to
        // the inherited deleteAsset.
        deleteAsset(pkg, packageManager::get, packageManager::delete);

        // The asset is recorded in the log only after both removals have run.
        addToLog(asset);
    }

    /**
     * @see com.zallador.apigateway.archiveimport.acdl.AssetImporter#undoExport(com.webmethods.deployer.common.acdl.AcdlAsset)
     */
    @Override
    public void undoExport(AcdlAsset asset) throws AssetNotFoundException {
        super.undoExport(asset);

        AssetImporter policyImporter = new PolicyImporter(this);
        // After the base undo, dependent policies are also undone as imports.
        removePolicyDependency(asset, policyImporter::undoImport);
    }

    /*
     * Method to skip Package and provided reason.
     *
     *
     * @see com.zallador.apigateway.archiveimport.acdl.AssetImporter#skipAssets(com.webmethods.deployer.common.acdl.AcdlAsset)
     */
    @Override
    public void skipAssets (AcdlAsset asset, Collection<String> skippedAssets, String explanation) throws AssetNotFoundException
    {
        super.skipAssets(asset, skippedAssets, explanation);
        // Skipping the package also skips its dependent assets of type Policy with the same
        // explanation.
        skipDependentAsset(asset, "Policy", skippedAssets, explanation);
    }

}
