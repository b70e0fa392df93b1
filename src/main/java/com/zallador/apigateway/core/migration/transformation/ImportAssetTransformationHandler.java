/*
 * Transforms each asset of an archive import through the asset transformer. handleImport finds the
 * asset's JSON object in allObjects and gathers extra values by type: from all objects for a
 * policy, or from the first parent policy for a policy action. It adds the ARCHIVE mode and the
 * import options, then runs convertPayload on the request sequence for the import version. The
 * converted JSON replaces the asset's object in the caller's list. A null result means success,
 * and a string is the failure message.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.archiveimport.acdl.IAssetImportHandler;
import com.zallador.apigateway.archiveimport.acdl.ImportOptions;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.zallador.apigateway.core.acdl.AssetImportHelper;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.deployer.common.acdl.AcdlAsset;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class ImportAssetTransformationHandler implements IAssetImportHandler {

    public static final String BEAN_NAME = "importAssetTransformationHandler";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ImportAssetTransformationHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private final PGLogger logger = LOG_RES.logger();

    /**
     * Set by Spring injection or by the setter. handleImport uses it without a null check, so it
     * must be set first.
     */
    @Autowired
    IAssetTransformer assetTransformer;
    /**
     * Configured once in the constructor and used both to write payloads and to read the converted
     * result.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public ImportAssetTransformationHandler() {
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public IAssetTransformer getAssetTransformer() {
        return assetTransformer;
    }

    public void setAssetTransformer(IAssetTransformer assetTransformer) {
        this.assetTransformer = assetTransformer;
    }

    @Override
    public String handleImport(AcdlAsset asset, ImportOptions importProperties, List<JsonNode> allObjects) throws AssetNotFoundException {
        try {
            // Upper-cased once, so policyAction becomes POLICYACTION; the checks below use
            // equalsIgnoreCase against lowercase literals.
            String assetTypeForTransformation = asset.getImplementation().getType().toUpperCase();
            logger.debugString(() -> "Performing payload transformation for asset " + asset.getName() + ", apigateway type - " + assetTypeForTransformation);
            Map<String, Object> otherValues = null;

            if ("policy".equalsIgnoreCase(assetTypeForTransformation)) {
                otherValues = AssetTransformationUtils.getPolicyOtherValues(allObjects);
                logger.debugString(() -> "Added all dependent objects for policy conversion");
            } else if ("policyaction".equalsIgnoreCase(assetTypeForTransformation)) {
                // Parents come from the reverse dependency mapping keyed by asset name, and only
                // the first is used. With no parent, the map created below carries only the mode
                // and the options.
                List<String> parentAssets = importProperties.getReverseDependencyMapping().get(asset.getName());
                if (CollectionUtils.neitherNullNorEmpty(parentAssets)) {
                    String parentPolicyId = AssetImportHelper.getAssetId(parentAssets.get(0));
                    // The parent's JSON object is written back to text because
                    // getPolicyActionOtherValues takes the parent payload as a string.
                    String parentPolicyPayload = mapper.writeValueAsString(AssetImportHelper.getJsonObjectById(parentPolicyId, allObjects));
                    otherValues = AssetTransformationUtils.getPolicyActionOtherValues(parentPolicyPayload);
                }
            }
            if (otherValues == null) otherValues = new HashMap<String, Object>();
            otherValues.put("transformationMode", IAssetTransformer.AssetTransformationMode.ARCHIVE.toString());
            otherValues.put("importProperties", importProperties);

            // Written with this handler's mapper, so null fields of the asset object are dropped
            // from the payload.
            String payload = mapper.writeValueAsString(AssetImportHelper.getAssetAsJsonObjectByName(asset, allObjects));
            String convertPayload = assetTransformer.convertPayload(IAssetTransformer.AssetTransformationMode.ARCHIVE, payload, importProperties.getImportVersion(), assetTypeForTransformation,
                    IAssetTransformer.SEQUENCE_REQUEST, otherValues);
            logger.debugString(() -> "Successfully converted the payload for asset  - " + asset.getName());

            // After this replacement, the caller's allObjects list holds the converted object.
            JsonNode newJsonNode = mapper.readTree(convertPayload);
            AssetImportHelper.replaceAssetAsJsonObjectByName(asset, newJsonNode, allObjects);

        } catch (AssetTransformerException | IOException e) {
            e.printStackTrace();
            return e.getMessage();
        }
        return null;
    }
}
