package com.zallador.apigateway.core.acdl;

import com.zallador.apigateway.archiveimport.acdl.AssetImporter;
import com.zallador.apigateway.archiveimport.acdl.IAssetImporterFactory;

/**
 * For lookup of the proper importer class for a given asset type.
 *
 */
public class AssetImporterFactory implements IAssetImporterFactory {

    /* (non-Javadoc)
     * @see com.zallador.apigateway.archiveimport.acdl.IAssetImporterFactory#getAssetImporter(java.lang.String)
     */
    @Override
    public AssetImporter getAssetImporter(String assetType) {

        // The type-to-importer lookup is delegated to AssetImportHelper. What an unknown type
        // yields depends on that helper.
        return AssetImportHelper.getAssetImporter(assetType);
    }

}
