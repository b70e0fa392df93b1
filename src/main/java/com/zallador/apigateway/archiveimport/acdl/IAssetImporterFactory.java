/*
 * Declares a lookup that returns an AssetImporter for an asset type string.
 */
package com.zallador.apigateway.archiveimport.acdl;

public interface IAssetImporterFactory {

	String BEAN_NAME = "assetImporterFactory";

	/**
	 * Returns AssetImporter
	 *
	 * @param assetType
	 */
	AssetImporter getAssetImporter(String assetType);
}
