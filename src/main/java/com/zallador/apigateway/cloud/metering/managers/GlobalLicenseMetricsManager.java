/*
 * Reads and reshapes day-wise API usage records for the configured customer from the
 * gateway_metering index, and hands single usage records to MetricsPublisher. getApiUsageDetails
 * is the main entry point: it fetches every record in a date range and returns them both as
 * stored, per stage, and regrouped by prepareUsageDetailsPerApi into one entry per API and date.
 * The helper methods build string keys from a record's fields. The Elasticsearch client is fetched
 * lazily and cached in a field.
 */
package com.zallador.apigateway.cloud.metering.managers;

import com.zallador.apigateway.cloud.datastore.ElasticsearchClient;
import com.zallador.apigateway.cloud.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.cloud.metering.publisher.MetricsPublisher;
import com.zallador.apigateway.cloud.metering.utils.MeteringUtils;
import com.zallador.apigateway.cloud.model.metering.ApiUsageDetails;
import com.zallador.apigateway.cloud.model.metering.LicenseMetricsInfo;
import com.zallador.apigateway.cloud.utils.Constants;
import com.zallador.apigateway.core.datastore.DataStoreSearchResult;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.license.IGlobalTransactionMetrics;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalLicenseMetricsManager  implements IGlobalTransactionMetrics
{
	protected static final PGLogger logger = new LogUtils(GlobalLicenseMetricsManager.class, ILoggerProvider.LoggingFacility.ADMINISTRATION).getLogger();
	private ElasticsearchClientImpl esClient;

	/**
	 * Looks up one record by document ID and returns the first hit; an empty result makes get(0)
	 * throw IndexOutOfBoundsException.
	 */
	private LicenseMetricsInfo getLicenseMetricsInfoByID(String id) throws IOException
	{
		Map<String, String> mapIDs = Collections.singletonMap("_id", id);
		DataStoreSearchResult dataStoreSearchResult = getESClient().searchDocuments("gateway_metering", "dayWiseAggregatedDetails", GatewayQueryHelper.buildKeyValueQuery(mapIDs),
				-1L, -1, LicenseMetricsInfo.class);
		return (LicenseMetricsInfo) dataStoreSearchResult.getEntities().get(0);
	}

	/**
	 * fromDate and toDate go into the query map unchanged, together with the customer name, and
	 * results are capped at Constants.MAX_SIZE_DEFAULT documents. The stage list returned is the
	 * same list passed to prepareUsageDetailsPerApi, which only reads it.
	 */
	public ApiUsageDetails getApiUsageDetails(String fromDate , String toDate) throws  Exception {

		logger.debugString("Querying for [" + fromDate + "-" + toDate + "] term ");

		Map<String, String> mapIDs = new HashMap<>();
		List<LicenseMetricsInfo> allLicenseMetricsInfosCx = new ArrayList<>();
		ApiUsageDetails apiStageUsageDetails = new ApiUsageDetails();

		mapIDs.put("customer",MeteringUtils.getApigConfigurations().getCustomerName());
		mapIDs.put("fromDate",fromDate);
		mapIDs.put("toDate",toDate);
		List<LicenseMetricsInfo> allStageLicenseMetricsInfos = ElasticsearchClient.searchESDocuments(getESClient(), "gateway_metering", "dayWiseAggregatedDetails", MeteringUtils.buildDayMonthYearQuery(mapIDs),
				LicenseMetricsInfo.class, Constants.MAX_SIZE_DEFAULT);
		logger.debugString("Query returned with [" + allStageLicenseMetricsInfos.size() + "] objects");
		apiStageUsageDetails.setStageUsageDetails(allStageLicenseMetricsInfos);
		prepareUsageDetailsPerApi(allStageLicenseMetricsInfos, allLicenseMetricsInfosCx);
		apiStageUsageDetails.setOverAllUsageDetails(allLicenseMetricsInfosCx);

		return apiStageUsageDetails;
	}

	/**
	 * Adds to the list only the entities whose customer matches the configured name, ignoring
	 * case, and casts each one to LicenseMetricsInfo.
	 */
	private void getUniqueCustomer(List<LicenseMetricsInfo> allStageLicenseMetricsInfos, DataStoreSearchResult dataStoreSearchResult) {

		for (Object licenseMetricsInfoObject : dataStoreSearchResult.getEntities()) {
			if (MeteringUtils.getApigConfigurations().getCustomerName().equalsIgnoreCase(((LicenseMetricsInfo)licenseMetricsInfoObject).getCustomer()))
				allStageLicenseMetricsInfos.add((LicenseMetricsInfo)licenseMetricsInfoObject);
		}
	}

	/**
	 * Groups records by customer, date and API ID. Counts are summed only for records whose
	 * customer equals the configured name exactly, but the second pass copies descriptive fields
	 * from every record with the key, so the last such record in list order supplies them. For
	 * example, API a1 on one date with 5 in stage s1 and 7 in stage s2 yields one entry with
	 * totalCount 12, an empty stage and creationDate 0.
	 */
	private void prepareUsageDetailsPerApi(List<LicenseMetricsInfo> allStageLicenseMetricsInfos, List<LicenseMetricsInfo> allLicenseMetricsInfosCx) {
		Map<String, Long> uniqueKeyMap = new HashMap<>();

		for (LicenseMetricsInfo licenseMetricsInfo : allStageLicenseMetricsInfos) {
			String uniqID = getApiGroupID(licenseMetricsInfo);

			if (licenseMetricsInfo.getCustomer().equals(MeteringUtils.getApigConfigurations().getCustomerName())) {
				if (uniqueKeyMap.containsKey(uniqID)) {
					uniqueKeyMap.replace(uniqID, (licenseMetricsInfo.getTotalCount() + uniqueKeyMap.get(uniqID)));
				} else {
					uniqueKeyMap.put(uniqID, licenseMetricsInfo.getTotalCount());
				}
			}
		}

		for (Map.Entry<String, Long> uniqueKeysVal : uniqueKeyMap.entrySet()) {

			LicenseMetricsInfo licenseMetricsInfoAPI = new LicenseMetricsInfo();
			licenseMetricsInfoAPI.setStage("");
			licenseMetricsInfoAPI.setCreationDate(0L);
			licenseMetricsInfoAPI.setTotalCount(0L);

			for (LicenseMetricsInfo licenseMetricsInfoTemp : allStageLicenseMetricsInfos) {
				if (uniqueKeysVal.getKey().equals(getApiGroupID(licenseMetricsInfoTemp))) {
					licenseMetricsInfoAPI.setCustomer(licenseMetricsInfoTemp.getCustomer());
					licenseMetricsInfoAPI.setApiId(licenseMetricsInfoTemp.getApiId());
					licenseMetricsInfoAPI.setApiName(licenseMetricsInfoTemp.getApiName());
					licenseMetricsInfoAPI.setMonthAndYear(licenseMetricsInfoTemp.getMonthAndYear());
					licenseMetricsInfoAPI.setApiVersion(licenseMetricsInfoTemp.getApiVersion());
					// Every matching record sets the same summed total, so repeated matches do not
					// change the count.
					licenseMetricsInfoAPI.setTotalCount(uniqueKeysVal.getValue());
					licenseMetricsInfoAPI.setDate(licenseMetricsInfoTemp.getDate());

				}
			}
			if (logger.isTraceEnabled()) {
				logger.debugString("The document [licenseMetricsInfo] " + getApiGroupID(licenseMetricsInfoAPI) + " is processed.");
			}
			allLicenseMetricsInfosCx.add(licenseMetricsInfoAPI);

		}

	}

	public boolean publishLicenseMetrics(LicenseMetricsInfo licenseMetrics) throws Exception
	{
		// Delegates to the MetricsPublisher singleton and returns its result unchanged.
		return MetricsPublisher.getInstance().publishMetrics(licenseMetrics);
	}

	private String getCxDocID(LicenseMetricsInfo licenseMetrics)
	{
		// Slashes in monthAndYear become dashes, so the key contains no slash; the fields are
		// joined with single dashes in the order customer, month-year, stage, API ID.
		return licenseMetrics.getCustomer() + '-' + licenseMetrics.getMonthAndYear().replace('/', '-') + '-' + licenseMetrics.getStage() + '-' + licenseMetrics.getApiId();
	}

	private String getApiGroupID(LicenseMetricsInfo licenseMetrics) {
		// Grouping key of customer, date and API ID with no stage, which is what merges usage
		// across stages.
		return licenseMetrics.getCustomer() + '-' + licenseMetrics.getDate() + '-' + licenseMetrics.getApiId();
	}

	/**
	 * Fetches the client once and throws IOException when none can be obtained.
	 */
	private ElasticsearchClientImpl getESClient() throws IOException {
		if (this.esClient == null) {
			this.esClient = ElasticsearchClient.getClient();
		}
		if (this.esClient == null) {
			throw new IOException("Unable to establish connection to Global Elastic");
		}
		return this.esClient;
	}
}
