package com.zallador.apigateway.archiveimport.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants.SAGAssetType;

import java.util.List;

/**
 * Helpers of the archive import: asset ids from asset names, the asset types backed up before an
 * import, and the exported object of an asset.
 */
public class AssetImportUtils {

    private static final String ID_FIELD = "id";
    private static final String APPLICATION_ID_FIELD = "applicationID";

    protected AssetImportUtils() {
        // Static helpers; subclasses add their own
    }

    /**
     * The id of an asset from its name: the text after the first '.', e.g. "API.4711" gives "4711";
     * a name without '.' is the id itself.
     */
    public static String getAssetId(String assetName) {
        if (assetName == null) {
            return null;
        }
        return assetName.substring(assetName.indexOf('.') + 1);
    }

    /**
     * True for the assets whose existing version is saved before an import, so that it can be
     * restored when the import of the asset fails: APIs.
     */
    public static boolean isBackupType(AcdlAsset asset) {
        return asset != null && asset.getImplementation() != null
                && SAGAssetType.APIGateway_API.getImplType().equals(asset.getImplementation().getType());
    }

    /** The type part of an asset name: the text before the first '.', or null when there is none. */
    public static String getAssetType(String assetName) {
        if (assetName == null || assetName.indexOf('.') < 0) {
            return null;
        }
        return assetName.substring(0, assetName.indexOf('.'));
    }

    /** The exported object whose "id" is the given one, or null. */
    public static JsonNode getJsonObjectById(String id, List<JsonNode> allObjects) {
        return getJsonObjectByField(ID_FIELD, id, null, allObjects);
    }

    /**
     * The exported object whose "id" is the given one; among several with that id, the one whose
     * "type" is the given type. Null when none has the id.
     */
    public static JsonNode getJsonObjectById(String id, String type, List<JsonNode> allObjects) {
        return getJsonObjectByField(ID_FIELD, id, type, allObjects);
    }

    /**
     * The exported object of the asset: the one whose id field (the given field, "id" when null)
     * holds the id of the asset's name. Null when there is none.
     */
    public static JsonNode getJsonObjectByName(AcdlAsset asset, List<JsonNode> allObjects, String assetIdField) {
        return getJsonObjectByField(assetIdField == null ? ID_FIELD : assetIdField, getAssetId(asset.getName()), null,
                allObjects);
    }

    private static JsonNode getJsonObjectByField(String field, String value, String type, List<JsonNode> allObjects) {
        if (value == null || allObjects == null) {
            return null;
        }
        JsonNode found = null;
        for (JsonNode object : allObjects) {
            JsonNode objectValue = object == null ? null : object.get(field);
            if (objectValue == null && object != null && ID_FIELD.equals(field)) {
                // applications are exported with their id as "applicationID"
                objectValue = object.get(APPLICATION_ID_FIELD);
            }
            if (objectValue == null && object != null && ID_FIELD.equals(field)) {
                // registered applications hold it as "applicationId"
                objectValue = object.get("applicationId");
            }
            if (objectValue == null || !value.equals(objectValue.asText())) {
                continue;
            }
            if (type == null) {
                return object;
            }
            JsonNode objectType = object.get("type");
            if (objectType != null && type.equalsIgnoreCase(objectType.asText())) {
                return object;
            }
            if (found == null) {
                found = object;
            }
        }
        return found;
    }
}
