/*
 * Copies a locally computed monthly usage summary into a global document tagged with the
 * configured customer and stage, then writes it to the monthlyAggregatedDetails type of the
 * gateway_metering index. storeMonthlyAggregatedDetails checks whether the document ID already
 * exists and chooses update or create from that. The ID itself is derived in
 * buildGlobalMonthlyAggregatedDetails. The Elasticsearch client is created lazily and cached.
 */
package com.zallador.apigateway.cloud.metering.managers;

import com.zallador.apigateway.api.model.license.MonthlyAggregatedDetails;
import com.zallador.apigateway.cloud.datastore.ElasticsearchClient;
import com.zallador.apigateway.cloud.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.cloud.metering.utils.MeteringUtils;
import com.zallador.apigateway.cloud.model.metering.GlobalMonthlyAggregatedDetails;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;

public class GlobalMonthlyAggregatedDetailsManager {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(GlobalMonthlyAggregatedDetailsManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);
    private ElasticsearchClientImpl esClient;

    /**
     * Returns true after either write and false on any exception. The exception is logged only at
     * debug level, so callers learn of a failure only through the return value.
     */
    public boolean storeMonthlyAggregatedDetails(MonthlyAggregatedDetails monthlyAggregatedDetails){
        try {
            GlobalMonthlyAggregatedDetails aggregatedDetails = buildGlobalMonthlyAggregatedDetails(monthlyAggregatedDetails);
            String docID = aggregatedDetails.getId();

            if (getESClient().documentExists("gateway_metering", "monthlyAggregatedDetails", docID)) {

                getESClient().updateDocument("gateway_metering", "monthlyAggregatedDetails", docID, MeteringUtils.getAsDocPayload(aggregatedDetails), true);
                LOG_RES.logger().debugString("The document monthlyAggregatedDetails updated.");
                return true;
            } else {
                LOG_RES.logger().debugString("The document monthlyAggregatedDetails doesn't exist. Creating new one");
                getESClient().createDocument("gateway_metering", "monthlyAggregatedDetails", aggregatedDetails.getId(), MeteringUtils.getAsDocPayload(aggregatedDetails), true);
                return true;
            }
        }
        catch (Exception e){
            LOG_RES.logger().debugString("The document monthlyAggregatedDetails update failed. Exception is: " + e.getMessage());
            return false;
        }
    }

    private GlobalMonthlyAggregatedDetails buildGlobalMonthlyAggregatedDetails(MonthlyAggregatedDetails monthlyAggregatedDetails) {
        GlobalMonthlyAggregatedDetails aggregatedDetails = new GlobalMonthlyAggregatedDetails();
        String customerName = getCustomerName();
        String stageName = getStageName();

        aggregatedDetails.setCustomer(customerName);
        // The ID joins the source ID, customer and stage with slashes. The same month from
        // different customers or stages therefore lands in separate documents, while storing the
        // same month again for one stage updates a single document.
        aggregatedDetails.setId(monthlyAggregatedDetails.getId() + "/" + customerName + "/" + stageName);
        aggregatedDetails.setStage(stageName);
        aggregatedDetails.setLicenseLimit(monthlyAggregatedDetails.getLicenseLimit());
        aggregatedDetails.setTotalUsage(monthlyAggregatedDetails.getTotalUsage());
        aggregatedDetails.setYear(monthlyAggregatedDetails.getYear());
        aggregatedDetails.setYearAndMonth(monthlyAggregatedDetails.getYearAndMonth());

        return aggregatedDetails;
    }

    private String getCustomerName() {

        return MeteringUtils.getApigConfigurations().getCustomerName();
    }


    private String getStageName() {
        return MeteringUtils.getApigConfigurations().getStageName();
    }

    /**
     * Throws IOException when no client can be obtained, and the catch in
     * storeMonthlyAggregatedDetails turns that into false.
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
