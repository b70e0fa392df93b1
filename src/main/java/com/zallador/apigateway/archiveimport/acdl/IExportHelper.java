/*
 * Declares exporting one archive asset as an optional ACDLZipFile, and checking whether that asset
 * exists.
 */
package com.zallador.apigateway.archiveimport.acdl;

import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.util.Optional;

public interface IExportHelper {

	String BEAN_NAME = "exportHelper";

	Optional<ACDLZipFile> exportAsset(AcdlAsset acdl) throws Exception;

	boolean checkAssetExists(AcdlAsset acdl);
}
