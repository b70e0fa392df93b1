/*
 * Builds an export archive for one deployment asset that is either a gateway API or an
 * application. The asset's implementation type picks the branch, and the asset id is parsed from
 * the asset's name. That id is used to fetch the API from the gateway engine or the application
 * from the application manager. The model found is passed to ACDLGenerator, which returns the
 * generated zip. checkAssetExists repeats the same type tests and lookups but generates nothing.
 */
package com.zallador.apigateway.core.acdl;

import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.archiveimport.acdl.ACDLZipFile;
import com.zallador.apigateway.archiveimport.acdl.AssetImportUtils;
import com.zallador.apigateway.archiveimport.acdl.IExportHelper;
import com.zallador.apigateway.core.api.APIGatewayEngine;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.util.Collections;
import java.util.Optional;

public class AssetExporter implements IExportHelper {
	
	public Optional<ACDLZipFile> exportAsset(AcdlAsset asset) throws Exception {
		ModelAcceptVisitor modelVisitor = null;
		
		if (isApi(asset)) {
		    // Optional.get throws when no API has that id, so the empty result below is returned
		    // only for assets of neither type.
		    modelVisitor = (ModelAcceptVisitor) getApi(asset).get();
		}
		else if (isApplication(asset)) {
	        modelVisitor = (ModelAcceptVisitor) getApplication(asset).get();
		}
		
		if (modelVisitor == null) {
	        return Optional.empty();
		}
		
		ACDLGenerator.IncludeOptions includeOptions = new ACDLGenerator.IncludeOptions();
		// Tells the generator to include registered applications along with the single model in
		// the archive.
		includeOptions.setIncludeRegisteredApplications(true);
		
		ACDLGenerator generator = new ACDLGenerator();
		generator.generate(Collections.singleton(modelVisitor), includeOptions);
		return Optional.of(generator.getZipFile());
	}
	
	public boolean checkAssetExists(AcdlAsset asset) {
		if (isApi(asset)) {
		    return getApi(asset).isPresent();
		}
		else if (isApplication(asset)) {
        	return getApplication(asset).isPresent();
		}
		// Any other implementation type counts as not present.
		return false;
	}

	private static Optional<BaseGatewayAPI> getApi(AcdlAsset asset) {
		// A null id parsed from the name skips the engine lookup, and the API is reported as
		// missing.
		final String apiId = AssetImportUtils.getAssetId(asset.getName());
		if (apiId == null) {
			return Optional.empty();
		}
    	
		final APIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
		final BaseGatewayAPI existingApi = engine.getAPI(apiId);
		
		if(existingApi != null) {
			return Optional.of(existingApi);
		}
		
		return Optional.empty();
	}
	
	private static Optional<Application> getApplication(AcdlAsset asset) {
		final String applicationId = AssetImportUtils.getAssetId(asset.getName());
		if (applicationId == null) {
			return Optional.empty();
		}
    	
		final ApplicationManager applicationManager = AssetImportHelper.getApplicationManager();
		final Application application = applicationManager.getApplication(applicationId);
		
		if (application != null) {
	    	return Optional.of(application);
		}
		
		return Optional.empty();
	}
	
	private static boolean isApi(AcdlAsset asset) {
		final String type = asset.getImplementation().getType();
		// The comparison is made from the constant's side, so a null implementation type gives
		// false instead of throwing.
		return AcdlConstants.SAGAssetType.APIGateway_API.getImplType().equals(type);
	}
	
	private static boolean isApplication(AcdlAsset asset) {
		final String type = asset.getImplementation().getType();
		return AcdlConstants.SAGAssetType.APIGateway_Application.getImplType().equals(type);
	}
	
}
