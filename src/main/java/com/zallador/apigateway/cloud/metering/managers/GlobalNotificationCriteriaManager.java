/*
 * Creates, updates, deletes and reads notification criteria documents in the notificationCriteria
 * type of the gateway_metering index, scoped to the configured customer. Writes stamp the customer
 * name onto the criteria object before serialising it. Reads and deletes by ID filter on both the
 * criteria ID and that customer name through getCxIdMap, so these operations match only the
 * configured customer's documents. The Elasticsearch client is created lazily and cached in a
 * field.
 */
package com.zallador.apigateway.cloud.metering.managers;

import com.zallador.apigateway.cloud.datastore.ElasticsearchClient;
import com.zallador.apigateway.cloud.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.cloud.metering.utils.MeteringUtils;
import com.zallador.apigateway.cloud.model.metering.GlobalNotificationCriteria;
import com.zallador.apigateway.core.datastore.DataStoreSearchResult;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalNotificationCriteriaManager {

    protected static final PGLogger logger = new LogUtils(GlobalNotificationCriteriaManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION).getLogger();
    private ElasticsearchClientImpl esClient;

    /**
     * Returns true whenever createDocument returns, and errors surface only as exceptions. The
     * caller's object is modified, because its customer field is overwritten.
     */
    public boolean postGlobalNotificationCriteria(GlobalNotificationCriteria globalNotificationCriteria) throws Exception {
        setCustomerName(globalNotificationCriteria);
        getESClient().createDocument("gateway_metering", "notificationCriteria", globalNotificationCriteria.getId(), MeteringUtils.getAsDocPayload(globalNotificationCriteria), true);
        logger.info("0005.9999", "The document notificationCriteria created.");
        return true;
    }

    /**
     * Updates only an existing document: a missing ID returns false and creates nothing. The
     * existence check uses the ID alone, while the customer name is still stamped into the
     * payload.
     */
    public boolean putGlobalNotificationCriteria(GlobalNotificationCriteria globalNotificationCriteria) throws Exception {
        final String docID = globalNotificationCriteria.getId();
        setCustomerName(globalNotificationCriteria);
        if (getESClient().documentExists("gateway_metering", "notificationCriteria", docID)) {
            logger.info("0005.9999", "Updating the document notificationCriteria/" + docID);
            getESClient().updateDocument("gateway_metering", "notificationCriteria", docID, MeteringUtils.getAsDocPayload(globalNotificationCriteria), true);
            logger.traceString("Updated the document notificationCriteria/" + docID);
            return true;
        } else {
            logger.info("0005.9999", "The document notificationCriteria doesn't exist.");
            return false;
        }
    }

    /**
     * Runs a delete-by-query on ID plus customer, so an ID that belongs to another customer
     * deletes nothing and returns 0. The index refresh afterwards makes the deletion visible to
     * the searches that follow.
     */
    public long deleteGlobalNotificationCriteriaByID(String id) throws IOException {
        String deletePayload = MeteringUtils.getDeleteByQuery(GatewayQueryHelper.buildKeyValueQuery(getCxIdMap(id)));
        long dRecords = getESClient().deleteDocuments("gateway_metering", "notificationCriteria", deletePayload);
        getESClient().refreshIndex("gateway_metering", "");
        logger.info("0005.9999", "Deleted " + dRecords + " from the document " + "notificationCriteria" + ", with the ID " + id);
        return dRecords;
    }

    private Map<String, String> getCxIdMap(String id) {
        Map<String, String> mapIDs = new HashMap<>();
        mapIDs.put("id", id);
        mapIDs.put("customer", MeteringUtils.getApigConfigurations().getCustomerName());
        return mapIDs;
    }

    /**
     * Returns a list because the query can match zero or several documents; the entities are cast
     * to GlobalNotificationCriteria without a check.
     */
    public List<GlobalNotificationCriteria> getGlobalNotificationCriteriaByID(String id) throws IOException {
        DataStoreSearchResult dataStoreSearchResult = getESClient().searchDocuments("gateway_metering", "notificationCriteria", GatewayQueryHelper.buildKeyValueQuery(getCxIdMap(id)),
                -1L, -1, GlobalNotificationCriteria.class);
        if (logger.isDebugEnabled()) {
            logger.debugString("getGlobalNotificationCriteriaByID() returns " + dataStoreSearchResult.getEntities().size() + " for the ID " + id);
        }
        return (List<GlobalNotificationCriteria>) dataStoreSearchResult.getEntities();
    }

    private void setCustomerName(GlobalNotificationCriteria criteria) {
        criteria.setCustomer(MeteringUtils.getApigConfigurations().getCustomerName());
    }

    /**
     * Does not propagate IOException: a missing index gives an empty list, and an IOException is
     * logged and also yields the empty list.
     */
    public List<GlobalNotificationCriteria> getAllGlobalNotificationCriteria() {
        List<GlobalNotificationCriteria> globalNotificationCriterias = new ArrayList<GlobalNotificationCriteria>();
        Map<String, String> mapIDs = Collections.singletonMap("customer", MeteringUtils.getApigConfigurations().getCustomerName());
        try {
            if (getESClient().indexExists("gateway_metering")) {
                DataStoreSearchResult dataStoreSearchResult = getESClient().searchDocuments("gateway_metering", "notificationCriteria", GatewayQueryHelper.buildKeyValueQuery(mapIDs),
                        -1L, -1, GlobalNotificationCriteria.class);
                if (logger.isDebugEnabled()) {
                    logger.debugString("getAllGlobalNotificationCriteria() returns " + dataStoreSearchResult.getEntities().size());
                }
                globalNotificationCriterias = (List<GlobalNotificationCriteria>) dataStoreSearchResult.getEntities();
            }
        } catch (IOException ex) {
            logger.error("0005.9999", ex);
        }
        return globalNotificationCriterias;
    }

    /**
     * Fetches the client once and throws IOException when none can be obtained, which the read and
     * write methods pass on to their callers.
     */
    private ElasticsearchClientImpl getESClient() throws IOException {
        if (this.esClient == null) {
            this.esClient = ElasticsearchClient.getClient();
        }
        if (this.esClient == null) {
            throw new IOException("Unable to esatblish connection to Global Elastic");
        }
        return this.esClient;
    }

}
