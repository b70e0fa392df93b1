/*
 * Serves POST requests to /search, /search/_count and /search/_aggregations. handlePostRequest
 * reads a SearchContext from the pipeline with the search converter, runs it through the
 * searchManager bean, and writes the result map back into the pipeline. In between,
 * convertResponsePayload rebuilds the map for a requested version unless the request is a count.
 * Non-API assets go through the assetTransformer bean as JSON, and API assets are swapped for
 * older clones when the version is below 10.3. Assets that fail to convert keep their unconverted
 * form, so one bad asset does not fail the request. These steps run inside a
 * PassmanSecret.SecretsStoreSetter opened on PassmanStore.maskedStore.
 */
package com.zallador.apigateway.is.rest.resource.handler.search;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.manager.SearchManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.migration.transformation.APIGatewayVersionUtils;
import com.zallador.apigateway.core.migration.transformation.IAssetTransformer;
import com.zallador.apigateway.core.search.SearchContext;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.converter.Converter;
import com.zallador.apigateway.is.converter.ConverterFactory;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.ResourceHandlerUtils;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.rest.swagger.annotations.Paths;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.APIGatewayVersion;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resource handler for searching resources. Only POST requests are supported.
 *
 */
public class SearchResourceHandler implements IResourceHandler {
    private static final String SEARCH_URL = "/search";
    private static final String SEARCH_OPERATION_ID = "searchByType";

    public static final String COUNT_URL = "_count";

    public static final String AGGREGATION_URL = "_aggregations";

    /**
     * Resolves to "/search/_count", and SEARCH_AGGREGATIONS_URL to "/search/_aggregations"; both
     * appear only in the path annotations, and the method body does not branch on the path.
     */
    private static final String SEARCH_COUNT_URL = SEARCH_URL + "/" + COUNT_URL;

    private static final String SEARCH_AGGREGATIONS_URL = SEARCH_URL + "/" + AGGREGATION_URL;

    /**
     * Used only for debug messages when an asset cannot be converted.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(SearchResourceHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Threshold for API assets only. Major and minor compare as numbers, so "10.2" falls below it
     * and "10.3" and "10.15" do not.
     */
    private static final APIGatewayVersion VERSION_10_3 = new APIGatewayVersion(10, 3);

    @Override
    @Paths({
            @Path(value = SEARCH_URL,
                    operations = @ApiOperation(
                            nickname = SEARCH_OPERATION_ID,
                            authorizations = @Authorization(value = "Basic"),
                            httpMethod = "POST",
                            consumes = "application/json",
                            produces = "application/json",
                            params = {
                                    @Parameter(
                                            paramType = "body",
                                            dataType = "com.zallador.apigateway.core.search.SearchContext",
                                            required = true
                                    )
                            },
                            responses = {

                                    @ApiResponse(code = 200, response = Object.class, responseContainer = "Map"),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 500)
                            }
                    )
            ),
            @Path(value = SEARCH_COUNT_URL,
                    operations = @ApiOperation(
                            nickname = "countByType",
                            authorizations = @Authorization(value = "Basic"),
                            httpMethod = "POST",
                            consumes = "application/json",
                            produces = "application/json",
                            params = {
                                    @Parameter(
                                            paramType = "body",
                                            dataType = "com.zallador.apigateway.core.search.SearchContext",
                                            required = true
                                    )

                            },
                            responses = {

                                    @ApiResponse(code = 200, response = Integer.class, responseContainer = "Map"),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 500)
                            }
                    )
            ),
            @Path(value = SEARCH_AGGREGATIONS_URL,
                    operations = @ApiOperation(
                            nickname = "aggregations",
                            authorizations = @Authorization(value = "Basic"),
                            httpMethod = "POST",
                            consumes = "application/json",
                            produces = "application/json",
                            params = {
                                    @Parameter(
                                            paramType = "body",
                                            dataType = "com.zallador.apigateway.core.search.SearchContext",
                                            required = true
                                    )

                            },
                            responses = {

                                    @ApiResponse(code = 200, response = Object.class, responseContainer = "Map"),
                                    @ApiResponse(code = 401),
                                    @ApiResponse(code = 400),
                                    @ApiResponse(code = 500)
                            }
                    )
            )
    })
    @SuppressWarnings(value = "unchecked")
    public void handlePostRequest(IData pipeline) throws Exception {
        IDataCursor pipelineCursor = pipeline.getCursor();

        SearchManager mgr = (SearchManager) (BeanConfigUtil.getInstance().getBean("searchManager"));

        // The target version comes from ResourceHandlerUtils, not from the pipeline; a null
        // version leaves the search result as returned.
        String version = ResourceHandlerUtils.getInstance().extractVersion();

        Converter converter = getConverter();

        SearchContext searchContext = (SearchContext) converter.convertToObject(pipelineCursor);
        // The setter is closed when this block ends, before the finally block runs, so search,
        // payload conversion and pipeline writing all happen while PassmanStore.maskedStore is
        // set.
        try (PassmanSecret.SecretsStoreSetter secretsStoreSetter = new PassmanSecret.SecretsStoreSetter(PassmanStore.maskedStore)) {
            Map<String, Object> originalResponse = mgr.search(searchContext);

            // Returns either the same map or a new one, and the converter writes whichever comes
            // back.
            originalResponse = convertResponsePayload(version, searchContext, originalResponse);

            converter.convertToIData(originalResponse, pipelineCursor, searchContext);

        } finally {
            // Runs whether or not the block above throws.
            pipelineCursor.destroy();
        }
    }

    /**
     * Converts the search response payload to the requested version; count requests and
     * requests without a version are returned unchanged.
     */
    private Map<String, Object> convertResponsePayload(String version, SearchContext searchContext, Map<String, Object> originalResponse) throws JsonProcessingException {

        // A missing version, a null result or a count request skips conversion entirely.
        if (version != null && originalResponse != null && !searchContext.isCount()) {
            // Results go into a new map, so originalResponse is left as it was; entries that are
            // not converted are copied across with the same value.
            Map<String, Object> modifiedResponse = new HashMap<>();
            Map<String, Object> otherValues = new HashMap<>();
            // Extra context handed unchanged to the transformer for each non-API asset, naming GET
            // as the HTTP method.
            otherValues.put("httpMethod", MethodType.GET);
            // serializes assets to JSON for the asset transformer
            ObjectMapper mapper = new ObjectMapper();
            // Null fields are left out of the JSON, so the transformer never sees keys with null
            // values.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            for (Map.Entry<String, Object> entry : originalResponse.entrySet()) {
                String assetType = entry.getKey();
                Object listOFAssets = entry.getValue();
                ResourceType type = getResourceTypeForSearchType(assetType);
                // A key with no ResourceType mapping, or a null asset list, is copied through
                // unchanged.
                if (type != null && listOFAssets != null) {
                    // Non-API types are always transformed, and API assets are cloned down only
                    // for versions below the threshold. For example, version "10.2" gives
                    // compareTo < 0 and takes the clone path, while "10.5" keeps the API list as
                    // returned.
                    if (type != ResourceType.API) {
                        //transform payload
                        modifyAssetResponsePayload(version, modifiedResponse, otherValues, mapper, assetType, (Collection) listOFAssets, type);
                    } else if (APIGatewayVersionUtils.fromString(version).compareTo(VERSION_10_3) < 0) {
                        modifyAPIResponsePayload(version, modifiedResponse, assetType, (Collection) listOFAssets);
                    } else {
                        modifiedResponse.put(assetType, listOFAssets);
                    }

                } else {
                    modifiedResponse.put(assetType, listOFAssets);
                }
            }
            return modifiedResponse;
        }
        return originalResponse;
    }

    /**
     * Upper-cases the map key and maps it through SearchFactory.TYPES. A key with no matching
     * TYPES constant makes valueOf throw IllegalArgumentException, which nothing here catches, so
     * the request ends. A null key throws NullPointerException.
     */
    private ResourceType getResourceTypeForSearchType(String assetType) {
        return ResourceType.getResourceType(SearchFactory.TYPES.valueOf(assetType.toUpperCase()));
    }

    /**
     * Builds a new list in the same order as listOFAssets, replacing each API with the clone that
     * DefaultAPIGatewayEngine.getClonedOldAPIByType returns for BaseGatewayAPI.
     */
    private void modifyAPIResponsePayload(String version, Map<String, Object> modifiedResponse, String assetType, Collection listOFAssets) {
        List modifiedAssets = new ArrayList<>();
        for (Object asset : listOFAssets) {
            try {
                modifiedAssets.add(DefaultAPIGatewayEngine.getInstance().getClonedOldAPIByType((GatewayAPI) asset, BaseGatewayAPI.class));
            } catch (Exception ex) {
                // Any failure, including an asset that is not a GatewayAPI, keeps the original
                // asset, so the list can mix cloned and unchanged APIs.
                LOG_RES.logger().debugString("Not able to convert payload api to version " + version);
                modifiedAssets.add(asset);
            }
        }
        modifiedResponse.put(assetType, modifiedAssets);
    }

    /**
     * Turns each asset into a JSON string and passes it to the assetTransformer in REST mode with
     * the target version, the resource type name and "response". The list stored under assetType
     * holds strings rather than the original objects, whether or not the transform succeeds.
     */
    private void modifyAssetResponsePayload(String version, Map<String, Object> modifiedResponse, Map<String, Object> otherValues, ObjectMapper mapper, String assetType, Collection listOFAssets, ResourceType type) throws JsonProcessingException {
        List modifiedAssets = new ArrayList<>();
        for (Object asset : listOFAssets) {
            // Serialization sits outside the try, so a JsonProcessingException here leaves the
            // loop and fails the whole request instead of falling back.
            String payload = mapper.writeValueAsString(asset);
            try {
                String convertedPayload = getAssetTransformer().convertPayload(IAssetTransformer.AssetTransformationMode.REST, payload, version, type.toString(), "response", otherValues);
                modifiedAssets.add(convertedPayload);
            } catch (Exception ex) {
                LOG_RES.logger().debugString("Not able to convert payload - " + payload + " to version " + version);
                // On a failed transform the untransformed JSON string is kept, and the debug
                // message includes that full payload.
                modifiedAssets.add(payload);
            }

        }
        modifiedResponse.put(assetType, modifiedAssets);
    }

    /**
     * Looks up the bean on every call, so it is fetched once per non-API asset.
     */
    public IAssetTransformer getAssetTransformer() {
        return (IAssetTransformer) BeanConfigUtil.getInstance().getBean("assetTransformer");
    }

    /**
     * Only POST is served; each other verb throws UnsupportedOperationException.
     */
    @Override
    public void handlePutRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();

    }

    @Override
    public void handleGetRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public int handleDeleteRequest(IData pipeline) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Looks up the converter factory bean on each call and returns its converter for
     * ResourceType.SEARCH; that one instance reads the context and writes the result.
     */
    private static Converter getConverter() {
        ConverterFactory convFactory = (ConverterFactory) (BeanConfigUtil.getInstance().getBean("converterFactory"));
        return convFactory.getConverter(ResourceType.SEARCH);
    }
}
