/*
 * Handles application assets. Undoing an application import leaves the application in place, while
 * skipping an application also skips the assets of type "Strategy" that depend on it.
 */
package com.zallador.apigateway.core.acdl;

import com.zallador.apigateway.archiveimport.acdl.AssetImporter;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.util.Collection;

public class ApplicationImporter extends AssetImporter {
    @Override
    public void undoImport(AcdlAsset asset) throws AssetNotFoundException {
        // Applications are not deleted on undo
    }

    public class StrategyImporter extends AssetImporter {
    }

    @Override
    public void skipAssets(AcdlAsset asset, Collection<String> skippedAssets, String explanation)
            throws AssetNotFoundException {
        // The application is skipped first, then its strategies, using the same collection of
        // skipped assets and the same explanation.
        super.skipAssets(asset, skippedAssets, explanation);
        skipDependentAsset(asset, "Strategy", skippedAssets, explanation);
    }
}
