/*
 * Provides the shared migration loop for one resource's assets. Every document of the subclass's
 * Elasticsearch type is loaded as a map and passed through an asset transformer in migration mode,
 * together with extra values from the subclass. The results are then indexed back in batches.
 * Subclasses supply the type and the extra values, and may narrow the query or change how the
 * document id is read.
 */
package com.zallador.apigateway.migration.handlers;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.operations.BulkResponse;
import com.zallador.apigateway.api.model.operations.Item;
import com.zallador.apigateway.core.migration.transformation.IAssetTransformer;
import com.zallador.apigateway.migration.core.MigrationContext;
import com.zallador.apigateway.migration.reports.StatusTracker;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.xcontent.XContentType;

/**
 * Base class for handlers which migrate the assets of a single resource.
 */
public abstract class AbstractAssetMigrationHandler implements IAssetMigrationHandler {

    private boolean enabled;
    private String resource;
    /**
     * Number of index requests per bulk call; the default of 1 sends each asset in its own
     * request.
     */
    private int bulkRequestCount = 1;

    public Logger logger = LogManager.getLogger(AbstractAssetMigrationHandler.class);

    protected ObjectMapper objectMapper;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBulkRequestCount(int bulkRequestCount) {
        this.bulkRequestCount = bulkRequestCount;
    }

    public AbstractAssetMigrationHandler(String resource){
        this.resource = resource;
        // NON_NULL leaves null fields out of the serialized payload handed to the transformer, and
        // unknown properties are ignored when reading.
        objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * This method should return the elasticsearch type name of the asset. 
     * This type will be used to search ES for all assets of this type.
     * This type will also be used while update request is sent to ES.
     */
    protected abstract String getElasticsearchType();
    
    /**
     * This method should return a Map of other values (besides the asset attributes from the database)
     * which are needed while transforming the asset.
     */
    protected abstract Map<String, Object> getOtherValues(MigrationContext context, String esIndex, Object asset) throws Exception;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * This method migrates assets belonging to a resource by transforming the asset
     * for the target version.
     */
    public void migrate(StatusTracker status, MigrationContext context, String version, String esIndex, IAssetTransformer transformer) throws Exception {
        // An empty result returns before any logging, bulk call or index refresh.
        List <Map> assets = MigrationHandlersUtil.searchESDocuments(context, getElasticsearchType(), getESQuery(), Map.class);
        if (assets.isEmpty()) {
            return;
        }
            logger.info("Total number of " + resource + " assets found: " + assets.size());
            int updateCount = 0;
            BulkRequest bulkRequest = new BulkRequest();

            for (Map asset : assets) {
                String payload = objectMapper.writeValueAsString(asset);
                        
                //Any other information required for migration specified here
                Map<String, Object> otherValues = getOtherValues(context, esIndex, asset);
                // A null from getOtherValues is replaced so that the mode entry below can always
                // be added.
                if (otherValues == null) {
                    otherValues = new HashMap<>();
                }
                otherValues.put("transformationMode",IAssetTransformer.AssetTransformationMode.MIGRATION.toString());

                String transformedPayload = transformer.convertPayload(IAssetTransformer.AssetTransformationMode.MIGRATION, payload, version, resource,"request", otherValues);

                // The target index is the given index joined to the type with an underscore; INDEX
                // overwrites any document with the same id.
                IndexRequest request = new IndexRequest(esIndex+"_"+getElasticsearchType());
                request.id(getAssetId(asset))
                    .opType(DocWriteRequest.OpType.INDEX)
                    .source(transformedPayload, XContentType.JSON);
                bulkRequest.add(request);

                // Flushes once the batch reaches bulkRequestCount: with 250 assets and a count of
                // 100, two full batches are sent here and the last 50 after the loop. A count of
                // zero or less never matches, so everything goes in the final request.
                if (bulkRequest.requests().size() == bulkRequestCount) {
                    BulkResponse bulkResponse = context.getEsClient().bulkRequest(bulkRequest);
                    updateCount += getUpdateCount(bulkResponse); 
                    bulkRequest = new BulkRequest();
                }
            }

            if (!bulkRequest.requests().isEmpty()) {
                updateCount += getUpdateCount(context.getEsClient().bulkRequest(bulkRequest));
            }
            // Called once, after every batch has been sent.
            context.getEsClient().refreshIndex(esIndex, getElasticsearchType());
            logger.info("Total number of " + resource + " assets updated: " + updateCount);
    }
    
    protected GatewayQuery.RootQuery getESQuery() {
        GatewayQuery.RootQuery.RootQueryBuilder<Map> rootQueryBuilder = new GatewayQuery.RootQuery.RootQueryBuilder<>();
        return rootQueryBuilder.withQuery(new GatewayQuery.MatchAllQuery()).build();
    }

    /**
     * Requires an "id" entry in each asset; its string form becomes the document id.
     */
    protected String getAssetId(Map asset) {
        return asset.get("id").toString();
    }
    
    /**
     * When the response reports failures, counts only the items not marked failed; otherwise
     * counts every item. A batch of 100 with 3 failures yields 97.
     */
    private int getUpdateCount(BulkResponse bulkResponse) {
        int count = 0;
        if (bulkResponse.hasFailures()) {
            for(Item response : bulkResponse.getItems()) {
                if(!response.isFailed()) {
                    count++;
                }
            }
        } else {
            count = bulkResponse.getItems().size();
        }

        return count;
    }
}
