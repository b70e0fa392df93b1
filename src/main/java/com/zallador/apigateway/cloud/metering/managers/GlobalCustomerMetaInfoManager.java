/*
 * Reads the configured customer's metering record from the gateway_metering index and derives
 * transaction limits, the current stage's settings and per-stage usage for the running billing
 * period. Every public method starts from getCustomerDetails, which looks up documents whose name
 * matches the configured customer name, and the limit and stage methods use only the first result.
 * getCustomerMetaInfo also asks GlobalLicenseMetricsManager for usage inside the billing window
 * and writes the summed counts back onto the fetched stage and customer capability objects. The
 * Elasticsearch client is created lazily on first use and kept in a field for later calls.
 */
package com.zallador.apigateway.cloud.metering.managers;

import com.zallador.apigateway.cloud.datastore.ElasticsearchClient;
import com.zallador.apigateway.cloud.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.cloud.metering.utils.MeteringUtils;
import com.zallador.apigateway.cloud.model.metering.ApiUsageDetails;
import com.zallador.apigateway.cloud.model.metering.CustomerMetaInfo;
import com.zallador.apigateway.cloud.model.metering.LicenseMetricsInfo;
import com.zallador.apigateway.cloud.model.metering.StageMetaInfo;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class GlobalCustomerMetaInfoManager {

    protected static final PGLogger logger = new LogUtils(GlobalCustomerMetaInfoManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION).getLogger();
    /**
     * Cached client, filled by getESClient on first use and reused afterwards, so it stays null
     * until the first query runs.
     */
    private ElasticsearchClientImpl esClient;


    /**
     * Prefers the limit of the stage whose name equals the configured stage name, but only when
     * that limit is above zero. A zero or negative stage limit, or no matching stage, falls back
     * to the customer-wide limit, so stage limit 0 with customer limit 5000 gives 5000. Returns 0
     * when no customer document is found.
     */
    public long  getTransactionLimit() throws IOException {
        List<CustomerMetaInfo> customerDetails = getCustomerDetails();

        if (!customerDetails.isEmpty()) {
            StageMetaInfo cxStageMetaInfo = getCurrentStageMetaInfo(customerDetails.get(0).getStages());
            if (cxStageMetaInfo != null && cxStageMetaInfo.getStageCapabilities().getTransactionLimit() > 0) {
                logger.debugString("Considering TransactionLimit from stage capabilities");
                return cxStageMetaInfo.getStageCapabilities().getTransactionLimit();
            } else if (!customerDetails.isEmpty()) {
                logger.debugString("Considering TransactionLimit from customer's capabilities");
                return customerDetails.get(0).getCapabilities().getTransactionLimit();
            }
        }
        return 0;
    }

    /**
     * Returns the entry for the configured stage from the first customer document, or null when
     * there is no customer document or no stage with that name.
     */
    public StageMetaInfo getStageMetaInfo() throws IOException {

        System.out.println("GlobalCustomerMetaInfoManager::getStageMetaInfo() called");

        List<CustomerMetaInfo> customerDetails = getCustomerDetails();
        StageMetaInfo cxStageMetaInfo = null;
        if(!customerDetails.isEmpty()) {

            System.out.println("Customer details are found and retrieved");
            cxStageMetaInfo = getCurrentStageMetaInfo(customerDetails.get(0).getStages());
        }
        else {

            System.out.println("Unable to retrieve customer details");
        }

        return cxStageMetaInfo;
    }

    /**
     * Linear search by exact, case-sensitive name where the first match wins; a null or empty list
     * yields null.
     */
    private StageMetaInfo getCurrentStageMetaInfo(List<StageMetaInfo> stages) {

        if (stages != null && !stages.isEmpty()) {
            for (StageMetaInfo info : stages) {
                if (MeteringUtils.getApigConfigurations().getStageName().equals(info.getName())) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Unlike getTransactionLimit, ignores stage settings and reads only the customer-wide limit,
     * returning 0 when no document matches.
     */
    public long  getGlobalTransactionLimit() throws IOException {

        List<CustomerMetaInfo> customerDetails = getCustomerDetails();

        if (!customerDetails.isEmpty()) {
            return customerDetails.get(0).getCapabilities().getTransactionLimit();
        }
        return 0;
    }

    /**
     * May return several documents in whatever order the search gives them; every caller except
     * getCustomerMetaInfo reads only index 0.
     */
    private List<CustomerMetaInfo>  getCustomerDetails() throws IOException {

        Map<String, String> mapIDs = new HashMap<>();
        mapIDs.put("name", MeteringUtils.getApigConfigurations().getCustomerName());

        logger.debugString("Querying customer's detail for " + MeteringUtils.getApigConfigurations().getCustomerName());

        return getESClient().searchDocuments("gateway_metering", "customerDetails", GatewayQueryHelper.buildKeyValueQuery(mapIDs),
                -1L, -1, CustomerMetaInfo.class).getEntities();
    }

    /**
     * Returns an empty CustomerMetaInfo when no customer document exists; otherwise returns the
     * last fetched document, with usage counts for the current billing period filled in.
     */
    public CustomerMetaInfo getCustomerMetaInfo() throws Exception {

        Map<String, Long> usageMap = new HashMap<>();
        long cxCurrentUsageCount = 0;
        logger.debugString("Querying customer's meta info for " + MeteringUtils.getApigConfigurations().getCustomerName());

        GlobalLicenseMetricsManager apiMm = new GlobalLicenseMetricsManager();
        CustomerMetaInfo customerMetaInfoAggregated = new CustomerMetaInfo();

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d-MM-yyyy");
        List<CustomerMetaInfo> presentUsageDetail = getCustomerDetails();
        if (!presentUsageDetail.isEmpty()) {

            int billingDay = presentUsageDetail.get(0).getCapabilities().getBillingDayOfMonth();
            // A billing day of 0 is treated as the first of the month.
            if (billingDay == 0) {
                billingDay = 1;
            }
            LocalDate currentDate = LocalDate.now();

            // Billing period runs from the billing day up to the day before the next billing day
            LocalDate futureDate;
            // On day 10 with billing day 15, the start moves to the 15th of the previous month and
            // the end to the 14th of this month. On day 20 the start is the 15th of this month and
            // the end the 14th of next month. On the billing day itself the first branch applies,
            // so the window ends yesterday. withDayOfMonth throws DateTimeException when the
            // billing day does not exist in the target month.
            if (billingDay >= currentDate.getDayOfMonth()) {
                currentDate = currentDate.minusMonths(1);
                futureDate = LocalDate.now().withDayOfMonth(billingDay);
            } else {
                futureDate = LocalDate.now().plusMonths(1).withDayOfMonth(billingDay);
            }
            currentDate = currentDate.withDayOfMonth(billingDay);
            futureDate = futureDate.minusDays(1);
            // Both bounds are sent as d-MM-yyyy strings, so the 5th of March is written as 5-03
            // followed by the year.
            ApiUsageDetails apiUsageDetails = apiMm.getApiUsageDetails(currentDate.format(formatter), futureDate.format(formatter));
            List<LicenseMetricsInfo> stageMetricsInfoList = apiUsageDetails.getStageUsageDetails();

            // Sums totalCount per stage name across all day-wise records, so two records for stage
            // s1 with 4 and 6 give s1 = 10.
            for (LicenseMetricsInfo licenseMetricsInfo : stageMetricsInfoList) {
                if (!usageMap.containsKey(licenseMetricsInfo.getStage())) {
                    usageMap.put(licenseMetricsInfo.getStage(), licenseMetricsInfo.getTotalCount());
                } else {
                    usageMap.put(licenseMetricsInfo.getStage(), licenseMetricsInfo.getTotalCount() + usageMap.get(licenseMetricsInfo.getStage()));
                }
            }
            // cxCurrentUsageCount is declared outside this loop, so with several customer
            // documents the customer total keeps adding across them.
            for (CustomerMetaInfo customerMetaInfo : presentUsageDetail) {
                List<StageMetaInfo> stageMetaInfoList = new ArrayList<>();
                customerMetaInfoAggregated = customerMetaInfo;

                for (StageMetaInfo stageMetaInfo : customerMetaInfoAggregated.getStages()) {
                    Long stageSpecificUsageCount = 0L;
                    if (usageMap.containsKey(stageMetaInfo.getName())) {
                        stageSpecificUsageCount = usageMap.get(stageMetaInfo.getName());
                    }
                    // Stages with no usage record get 0, and the stage objects are updated in
                    // place.
                    stageMetaInfo.getStageCapabilities().setCurrentUsageCount(stageSpecificUsageCount);
                    cxCurrentUsageCount += stageSpecificUsageCount;
                    stageMetaInfoList.add(stageMetaInfo);
                }
                customerMetaInfoAggregated.getCapabilities().setCurrentUsageCount(cxCurrentUsageCount);
                customerMetaInfoAggregated.setStages(stageMetaInfoList);
            }
        }
        logger.debugString("Querying customer's meta info is completed for " + MeteringUtils.getApigConfigurations().getCustomerName());

        return customerMetaInfoAggregated;
    }

    /**
     * Fetches the client once and throws IOException if none is available, so callers never
     * receive null.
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
