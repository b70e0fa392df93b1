package com.zallador.apigateway.apiImport.acdl;

/**
 * Factory class used for creating instance of AssetImporter
 */
public interface IAssetImporterFactory {
    /**
     *  Bean name of the AssetImporterFactory instance.
     */
    String BEAN_NAME = "assetImporterFactory";

    /**
     * Factory method used for creating AssetImporter instance.
     * @return AssetImporter instance
     */
    AssetImporter getAssetImporter(String errorMessage);
}
