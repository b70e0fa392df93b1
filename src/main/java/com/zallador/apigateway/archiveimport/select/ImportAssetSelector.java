/*
 * Picks, from the assets AssetObjects supplies, those named in a map of asset type to asset names.
 * readImportAssets runs selectAssets once per map entry, and the chosen assets gather in one set.
 * The set and the read flag persist across calls, so repeated calls add to the selection.
 * getAcdlAssetImportSet hands out a copy.
 */
package com.zallador.apigateway.archiveimport.select;

import com.zallador.apigateway.archiveimport.acdl.AssetObjects;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportAssetSelector {

    private Set<AcdlAsset> acdlAssetImportSet = new HashSet<AcdlAsset>();
    private AssetObjects assetObjects = null;
    /**
     * Becomes true once any map entry is processed, so an empty map leaves it false.
     */
    private boolean assetsRead = false;

    public ImportAssetSelector(AssetObjects assetObjects) {
        this.assetObjects = assetObjects;
    }

    public boolean readImportAssets(Map<String, List<String>> importAssetsMap) {
        importAssetsMap.forEach((assetType, assetNameList) -> selectAssets(assetType, assetNameList));
        return assetsRead;
    }

    public Set<AcdlAsset> getAcdlAssetImportSet() {
        // Returns a copy, so callers cannot change the selection.
        return new HashSet<AcdlAsset>(acdlAssetImportSet);
    }

    private void selectAssets(String assetType, List<String> assetNameList) {
        assetsRead = true;
        List<AcdlAsset> archiveAssetsList = assetObjects.getAssets();
        for (String assetName : assetNameList) {
            for (AcdlAsset achiveAsset : archiveAssetsList) {
                // Match by "<type>.<name>", or take every asset of the type when the name is "*"
                if (achiveAsset.getName().equals(assetType + "." + assetName) || ("*".equals(assetName)
                        && assetType.equals(achiveAsset.getImplementation().getType()))) {
                    acdlAssetImportSet.add(achiveAsset);
                }
            }
        }
    }

    public boolean isAssetsRead() {
        return assetsRead;
    }
}
