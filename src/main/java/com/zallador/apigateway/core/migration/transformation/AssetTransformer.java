/*
 * Migrates asset JSON payloads between API Gateway versions by chaining per-version templates.
 * init loads a map from asset name to the transformation modes that asset supports. convertPayload
 * then routes on sequence to an upward walk over versions for requests or a downward walk for
 * responses. Each step asks getTemplateLocation for a template path built from version, asset and
 * sequence, and passes the previous step's output through AssetPayloadConverter. init has to run
 * after the converter is injected and before any conversion, because the path lookup reads the map
 * it fills.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.APIGatewayVersion;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class AssetTransformer implements IAssetTransformer {
    private static final ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(AssetTransformer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final String ASSET_MAPPER_JSON = "assetMapper.json";
    private static final String JSON_EXT = ".json";
    /**
     * Maps asset name to its allowed modes, and ALL in a list admits every mode. It stays null
     * until init succeeds or the setter is called.
     */
    private Map<String, List<AssetTransformationMode>> assetTransformationInfo;
    private ILogger pgLogger = LOG_RES.logger();

    @Autowired
    private AssetPayloadConverter assetPayloadConverter;

    @Autowired
    private APIGatewayVersionUtils apiGatewayVersionUtils;

    /**
     * Reads assetMapper.json from the converter's template store folder. A read or parse failure
     * is only logged and leaves the map as it was, so startup still continues.
     */
    public void init() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String assetMapper = assetPayloadConverter.getTemplateStoreLocation() + "/" + ASSET_MAPPER_JSON;
        pgLogger.debugString(() -> "Asset mapper file location - " + assetMapper);
        try {
            assetTransformationInfo = mapper.readValue(new File(assetMapper), new TypeReference<Map<String, List<AssetTransformationMode>>>() {});
            pgLogger.debugString(() -> " Asset Mapper - " + assetTransformationInfo);
        } catch (IOException e) {
            pgLogger.error("0300.9999", new Object[]{"Error while reading asset mapping for payload transformation. Asset Mapper location - " + assetMapper}, e);
        }
    }

    /**
     * Convert payload from one API Gateway Version to other.
     *
     * @param mode          - transformation mode of the payload
     * @param payload       - payload JSON which has to be transformed from one API Gateway version to other.
     * @param targetVersion - for request payloads the API gateway version of the payload, for response payloads
     *                      the version to which the payload needs to be transformed.
     * @param assetName     - asset name for which appropriate template has to be used.
     * @param sequence      - request / response for appropriate template selection.
     * @param otherValues   - other templates expects some more values. those can be passed through this parameter.
     * @return the transformed payload
     * @throws AssetTransformerException if a template raises a transformation error
     */
    @Override
    public String convertPayload(final AssetTransformationMode mode, final String payload,
                                 final String targetVersion, final String assetName, final String sequence,
                                 Map<String, Object> otherValues) throws AssetTransformerException {
        // A null or empty sequence counts as a request, and any value other than request, in any
        // letter case, takes the response path.
        if (CollectionUtils.eitherNullOrEmpty(sequence) || "request".equalsIgnoreCase(sequence)) {
            return convertRequestPayload(mode, payload, targetVersion, assetName, otherValues);
        } else {
            return convertResponsePayload(mode, payload, targetVersion, assetName, otherValues);
        }
    }

    private String convertRequestPayload(final AssetTransformationMode mode, final String payload,
                                         final String targetVersion, final String assetName,
                                         Map<String, Object> otherValues) throws AssetTransformerException {
        pgLogger.debugString(() -> "Converting Request payload of type - " + assetName + ", payload version - " + targetVersion + ", payload transformation mode - " + mode);
        pgLogger.traceString(() -> "Payload before transformation - " + payload);

        // Starts one version above the payload's own version, because the payload already matches
        // targetVersion and needs no template for it.
        APIGatewayVersion nextVersion = apiGatewayVersionUtils.nextVersion(APIGatewayVersionUtils.fromString(targetVersion));
        String nextVersionAsString = nextVersion == null ? null : nextVersion.getVersionAsString();
        String convertedPayload = payload;

        // Walks upward one version per pass until nextVersion returns null. Example: for a 10.5
        // payload where nextVersion gives 10.7, then 10.11, then null, the 10.7 request template
        // runs on the original payload and the 10.11 template runs on that result.
        while (nextVersionAsString != null) {
            pgLogger.traceString("Transforming payload to API gateway version - " + nextVersionAsString);
            String templateStoreLocation = getTemplateLocation(nextVersionAsString, assetName, mode, "request");
            pgLogger.traceString(() -> "Template location for converting payload - " + templateStoreLocation);
            try {
                // Each step reads the previous step's output, so the templates must run in
                // ascending version order.
                convertedPayload = assetPayloadConverter.transformPayload(mode, convertedPayload, templateStoreLocation, otherValues);
            } catch (AssetTransformerException atEx) {
                throw atEx;
            } catch (TemplateException | IOException e) {
                if (pgLogger.isTraceEnabled()) {
                    pgLogger.traceString("Error while trying to transform request Payload  - " + convertedPayload + ", template location - " + templateStoreLocation);
                }
                pgLogger.error("0300.9999", new Object[]{"Error when transforming request payload  - " + e.getMessage()}, e);
            }

            nextVersion = apiGatewayVersionUtils.nextVersion(APIGatewayVersionUtils.fromString(nextVersionAsString));
            nextVersionAsString = nextVersion == null ? null : nextVersion.getVersionAsString();
        }

        pgLogger.debugString(() -> "Request Payload successfully transformed to current API gateway version");
        if (pgLogger.isTraceEnabled()) {
            pgLogger.traceString("Transformed Request Payload - " + convertedPayload);
        }
        return convertedPayload;
    }

    private String convertResponsePayload(final AssetTransformationMode mode, final String payload,
                                          final String targetVersion, final String assetName, Map<String, Object> otherValues) throws AssetTransformerException {
        pgLogger.debugString(() -> "Converting Response payload of type - " + assetName + ", to payload version - " + targetVersion + ", payload transformation mode - " + mode);
        if (pgLogger.isTraceEnabled()) {
            pgLogger.traceString(() -> "Payload before transformation - " + payload);
        }

        // Responses are walked downward from one version below the current gateway version, since
        // the payload starts out in the current version's shape.
        APIGatewayVersion previousVersion = apiGatewayVersionUtils.previousVersion(apiGatewayVersionUtils.getCurrentVersion());
        APIGatewayVersion targetAPIGatewayVersion = APIGatewayVersionUtils.fromString(targetVersion);

        String convertedPayload = payload;

        // Applies every version from just below the current one down to targetVersion inclusive.
        // Example: with current 10.11, previousVersion giving 10.7, 10.5, 10.3, and target 10.5,
        // the 10.7 and then 10.5 response templates run and the loop stops at 10.3. If the target
        // is at or above the current version, no step runs and the payload comes back as given.
        while (previousVersion != null && previousVersion.compareTo(targetAPIGatewayVersion) >= 0) {
            String previousVersionAsString = previousVersion.getVersionAsString();
            pgLogger.traceString("Transforming payload to API gateway version - " + previousVersionAsString);
            String templateStoreLocation = getTemplateLocation(previousVersionAsString, assetName, mode, "response");
            pgLogger.traceString(() -> "Template location for converting payload - " + templateStoreLocation);
            try {
                convertedPayload = assetPayloadConverter.transformPayload(mode, convertedPayload, templateStoreLocation, otherValues);
            } catch (AssetTransformerException atEx) {
                throw atEx;
            } catch (TemplateException | IOException e) {
                if (pgLogger.isTraceEnabled()) {
                    pgLogger.traceString("Error while trying to transform response Payload  - " + convertedPayload + ", template location - " + templateStoreLocation);
                }
                pgLogger.error("0300.9999", new Object[]{"Error when transforming response payload  - " + e.getMessage()}, e);
            }
            previousVersion = apiGatewayVersionUtils.previousVersion(previousVersion);
        }

        pgLogger.debugString(() -> "Response Payload successfully transformed to target API gateway version - " + targetVersion);
        if (pgLogger.isTraceEnabled()) {
            pgLogger.traceString("Transformed Response Payload - " + convertedPayload);
        }
        return convertedPayload;
    }

    /**
     * Builds a template path relative to the template store. It returns an empty string when the
     * asset has no entry in the mapper, or when the asset's mode list holds neither ALL nor the
     * given mode. Example: version 10.7, asset Policy and sequence request give
     * 10.7/107_policy_request.json.
     */
    private String getTemplateLocation(String version, String asset, AssetTransformationMode mode, String sequence) {
        if (assetTransformationInfo.get(asset) == null) {
            return "";
        }
        if ((!assetTransformationInfo.get(asset).contains(AssetTransformationMode.ALL)) &&
                (!assetTransformationInfo.get(asset).contains(mode))) {
            return "";
        }
        String filterVersion = version.replace(".", "");
        return version + "/" + filterVersion + "_" + asset.toLowerCase() + "_" + sequence.toLowerCase() + JSON_EXT;
    }

    public Map<String, List<AssetTransformationMode>> getAssetTransformationInfo() {
        return assetTransformationInfo;
    }

    /**
     * Lets the mapping be supplied directly instead of through init, for example when the bean is
     * built by hand.
     */
    public void setAssetTransformationInfo(Map<String, List<AssetTransformationMode>> assetTransformationInfo) {
        this.assetTransformationInfo = assetTransformationInfo;
    }

    public AssetPayloadConverter getAssetPayloadConverter() {
        return assetPayloadConverter;
    }

    public void setAssetPayloadConverter(AssetPayloadConverter assetPayloadConverter) {
        this.assetPayloadConverter = assetPayloadConverter;
    }

    public APIGatewayVersionUtils getApiGatewayVersionUtils() {
        return apiGatewayVersionUtils;
    }

    public void setApiGatewayVersionUtils(APIGatewayVersionUtils apiGatewayVersionUtils) {
        this.apiGatewayVersionUtils = apiGatewayVersionUtils;
    }
}
