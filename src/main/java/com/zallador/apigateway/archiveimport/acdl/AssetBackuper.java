/*
 * Before an import, existing assets are saved by exporting each through the exportHelper bean into
 * an in-memory zip and parsing that zip back with ACDLZipReader, keyed by asset id. Backup is on
 * unless the extended configuration's "enableImportBackup" property says otherwise. getSavedAsset
 * reads the map that saveExistingAssets builds, so it expects that call first; isEmpty also covers
 * the case where the map was never built.
 */
package com.zallador.apigateway.archiveimport.acdl;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

public class AssetBackuper {
	private final IExportHelper exportHelper;
	private Map<String, Optional<ACDLZipReader>> savedAssetMap;
	private boolean backupEnabled;
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(AssetBackuper.class, ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);	

	
	public AssetBackuper() {
		exportHelper = (IExportHelper) ConfigProvider.getInstance().getBeanProvider().getBean("exportHelper");
		// Defaults to enabled; readBackupSettings changes this only when the property is present.
		this.backupEnabled = true;
		readBackupSettings();
	}
	
	public void saveExistingAssets(List<AcdlAsset> acdlAssetList ) {
		LOG_RES.logger().traceString(() -> "saveExistingAssets() backupEnabled = " + backupEnabled);
		if( ! backupEnabled ) {
			return;
		}
		
		// Only backup-type assets that already exist are exported. A failed export still gets an
		// entry holding Optional.empty. Two assets with the same id make Collectors.toMap throw
		// IllegalStateException.
		savedAssetMap = acdlAssetList.stream()
				.filter( asset -> AssetImportUtils.isBackupType(asset))
				.filter( a -> exportHelper.checkAssetExists (a))
				.collect(Collectors.toMap(e -> AssetImportUtils.getAssetId(e.getName()), e -> getACDLZipFile(e)));
						
	}
	
	public Optional<ACDLZipReader> getSavedAsset(String assetId) {
		LOG_RES.logger().debugString(() -> "try to restore asset with id "+assetId);
		// Ids that were never saved give Optional.empty.
		return savedAssetMap.getOrDefault(assetId, Optional.empty());
	}
	
	private byte[] getZipFileDataAsByteArray(ACDLZipFile acdlZipFile) throws IOException {
        byte[] zipData = null;
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()){
            // writeAllEntries closes this stream, but ByteArrayOutputStream keeps its bytes after
            // close, so toByteArray still returns the whole zip.
            acdlZipFile.writeAllEntries(outputStream);
            zipData = outputStream.toByteArray();
        } 
        return zipData;
    }

	private Optional<ACDLZipReader> getACDLZipFile(AcdlAsset asset) {
			LOG_RES.logger().traceString(()-> "getACDLZipFile "+asset.getName());
		try {
			Optional<ACDLZipFile> zipFile = exportHelper.exportAsset(asset);
			if( zipFile == null || ! zipFile.isPresent() ) {
				 return Optional.empty();
			}
			// The export is turned into bytes and read back, so the saved copy holds the JSON
			// nodes and reverse dependency map that ACDLZipReader builds.
			InputStream is = new ByteArrayInputStream(getZipFileDataAsByteArray(zipFile.get()));
			return Optional.of(new ACDLZipReader(new ZipInputStream(is), null));	
		} catch( Exception e ) {
			LOG_RES.logger().errorString(()-> "Exception while export "+asset.getName());
			return Optional.empty();
			
		}
	}

	public boolean isEmpty() {
		return savedAssetMap == null || savedAssetMap.isEmpty();
	}
	
	private void readBackupSettings() {
    	IConfigurationManager configuration = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
		if( configuration == null ){
			return;
		}
		Configuration extendedConfigurations = configuration.getConfiguration("extended");
		if (extendedConfigurations != null) {
			Map<String, Object> properties = extendedConfigurations.getProperties();
			// parseBoolean gives true only for "true" in any case; "yes" or "1" turns backup off.
			String property = (String) properties.get("enableImportBackup");
			if( property != null ) {
				backupEnabled = Boolean.parseBoolean(property);
			}
		}
	}
}
