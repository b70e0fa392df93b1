package com.zallador.apigateway.archiveimport.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The content of an archive being imported: its assets (from the ACDL descriptor), the exported
 * objects, the assets by name, the reverse dependencies and the version the archive was written
 * by.
 */
public class AssetObjects {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);

    private final ACDLZipReader reader;
    private final List<AcdlAsset> assets = new ArrayList<>();
    private final Map<String, AcdlAsset> importAssetMap = new HashMap<>();

    public AssetObjects(ACDLZipReader reader) {
        this.reader = reader;
    }

    /**
     * Reads the assets of the archive's ACDL descriptor and maps them by name (and by type-qualified
     * name, the form dependencies refer to them by).
     *
     * @throws BadRequestException when the archive has no ACDL descriptor
     */
    public void createAcdlAssetList() {
        AcdlCompositeAsset composite = reader.getAcdlCompositeAsset();
        if (composite == null) {
            throw new BadRequestException(LOG_RES.getLocalizedMessage("0601.0019"));
        }
        assets.clear();
        importAssetMap.clear();
        if (composite.getAssets() == null) {
            return;
        }
        for (AcdlAsset asset : composite.getAssets()) {
            assets.add(asset);
            importAssetMap.put(asset.getName(), asset);
        }
    }

    public List<AcdlAsset> getAssets() {
        return assets;
    }

    public Map<String, AcdlAsset> getImportAssetMap() {
        return importAssetMap;
    }

    /** The exported objects (JSON) of the archive. */
    public List<JsonNode> getAssetObjectList() {
        return reader.getAssetObjectList();
    }

    /** For each asset name, the names of the assets that depend on it. */
    public Map<String, List<String>> getReversDependencyMapping() {
        Map<String, List<String>> mapping = reader.getReverseDependencyMapping();
        return mapping == null ? Collections.emptyMap() : mapping;
    }

    /** The version of the gateway that wrote the archive; empty when unknown. */
    public String getVersion() {
        AcdlCompositeAsset composite = reader.getAcdlCompositeAsset();
        return composite == null || composite.getRuntimeVersion() == null ? "" : composite.getRuntimeVersion();
    }
}
