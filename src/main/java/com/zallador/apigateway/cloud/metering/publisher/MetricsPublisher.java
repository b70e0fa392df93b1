/*
 * Collects per-API license usage counts in memory and periodically writes them as daily aggregate
 * documents to the gateway_metering index in Elasticsearch. Callers hand a LicenseMetricsInfo to
 * the singleton's publishMetrics, which merges it into a concurrent map keyed by API id and
 * current day. A scheduled Publisher task walks that map, sends each entry through publishToCCM
 * and removes only the entries that were stored. publishToCCM adds the stored total to the pending
 * count and then updates the document, or creates it when only the index exists.
 */
package com.zallador.apigateway.cloud.metering.publisher;

import com.zallador.apigateway.cloud.datastore.ElasticsearchClient;
import com.zallador.apigateway.cloud.datastore.ElasticsearchClientImpl;
import com.zallador.apigateway.cloud.metering.utils.MeteringUtils;
import com.zallador.apigateway.cloud.model.metering.LicenseMetricsInfo;
import com.zallador.apigateway.core.datastore.DataStoreSearchResult;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.pg.common.LogUtils;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class MetricsPublisher {

  private static final PGLogger logger = new LogUtils(MetricsPublisher.class,
      ILoggerProvider.LoggingFacility.ADMINISTRATION).getLogger();
  private ElasticsearchClientImpl esClient;
  private static final MetricsPublisher instance = new MetricsPublisher();
  /**
   * Keyed by "apiId-day"; an entry stays here until a publish pass stores it. The map is
   * concurrent because callers add entries while the Publisher thread iterates and removes them.
   */
  private Map<String, LicenseMetricsInfo> metricsInfoMap = new ConcurrentHashMap<>();

  private MetricsPublisher() {

    // Runs when the eagerly created singleton is built: the first pass is after 1 minute, then one
    // every 2 minutes, on a pool of 10 threads.
    ScheduledExecutorService executor = Executors.newScheduledThreadPool(10);
    executor.scheduleAtFixedRate(new Publisher(), 1, 2, TimeUnit.MINUTES);
  }

  /**
   *
   * Queue the metrics; they are published to global ES by the scheduled publisher
   *
   */
  public Boolean publishMetrics(LicenseMetricsInfo metricsInfo) {
    // Also stamps today's date onto metricsInfo itself.
    String key = generateMetricMapKey(metricsInfo);
    LicenseMetricsInfo apiMetric = metricsInfoMap.get(key);

    if (apiMetric != null) {
      // The count is added into the entry already queued, so the caller's object is dropped and
      // only the map's object is kept.
      apiMetric.setTotalCount(metricsInfo.getTotalCount() + apiMetric.getTotalCount());
    } else {
      // The caller's own object becomes the queued entry, so later changes made by the caller or a
      // merge act on that same object.
      apiMetric = metricsInfo;
    }
    metricsInfoMap.put(key, apiMetric);

    return Boolean.TRUE;
  }

  /**
   *
   * Use API id and date to filter out separate records for each API in order to efficiently
   * publish metrics info to global ES
   */
  private String generateMetricMapKey(LicenseMetricsInfo info) {

    LocalDate currentDate = LocalDate.now();
    // Day and month are not zero-padded: day 5 of month 3 gives "5-3-" followed by the year, and
    // the key becomes apiId + "-5-3-" + year.
    info.setDate(currentDate.getDayOfMonth() + "-" + currentDate.getMonthValue() + "-" + currentDate
        .getYear());
    return info.getApiId() + "-" + info.getDate();

  }

  private Boolean publishToCCM(LicenseMetricsInfo licenseMetrics) throws IOException, Exception {
    // A zero or negative count counts as published, so the Publisher drops the entry without
    // touching the index.
    if (licenseMetrics.getTotalCount() <= 0) {
      return Boolean.TRUE;
    }

    licenseMetrics.setCustomer(MeteringUtils.getApigConfigurations().getCustomerName());
    licenseMetrics.setStage(MeteringUtils.getApigConfigurations().getStageName());

    // Customer, date, stage and API id make one document per customer, stage, API and day.
    String docID = getCxDocID(licenseMetrics);
    logger.debugString(
        "publishing license metrics dayWiseAggregatedDetails/" + docID);
    if (getESClient().documentExists("gateway_metering", "dayWiseAggregatedDetails",
        docID)) {

      LicenseMetricsInfo lmExistingObject = getLicenseMetricsInfoByID(docID);
      // The stored count is added so the document keeps a running total for the day, e.g. pending
      // 4 plus stored 10 writes 14.
      licenseMetrics.setTotalCount(licenseMetrics.getTotalCount() + lmExistingObject.getTotalCount());

      // A non-empty version already stored wins over the incoming one.
      if (lmExistingObject.getApiVersion() != null && !lmExistingObject.getApiVersion().isEmpty()) {
        licenseMetrics.setApiVersion(lmExistingObject.getApiVersion());
      }

      // document exists, update the document.
      getESClient().updateDocument("gateway_metering", "dayWiseAggregatedDetails", docID,
          MeteringUtils.getAsDocPayload(licenseMetrics), true);

      logger.debugString("The document dayWiseAggregatedDetails updated. Doc ID: " + docID);
      return Boolean.TRUE;

    } else if (getESClient().indexExists("gateway_metering")) {

      // document does not exist, but index exists. Create the document.
      getESClient().createDocument("gateway_metering", "dayWiseAggregatedDetails", docID,
          MeteringUtils.getAsDocPayload(licenseMetrics), true);

      logger.debugString(
          "The document dayWiseAggregatedDetails/" + docID + " created.");

      return Boolean.TRUE;
    } else { // doesn't exist. some problem with storing to CX. Retry later

      logger.debugString("The document dayWiseAggregatedDetails does not exist.");

      //Storing to CX failed.
      logger.debugString("The document dayWiseAggregatedDetails created/updated.");
    }
    // False leaves the entry queued so the next scheduled pass tries again.
    return Boolean.FALSE;

  }

  private String getCxDocID(LicenseMetricsInfo licenseMetrics) {

    return licenseMetrics.getCustomer() + '-' + licenseMetrics.getDate() + '-'
        + licenseMetrics.getStage() + '-' + licenseMetrics.getApiId();
  }

  private LicenseMetricsInfo getLicenseMetricsInfoByID(String id) throws IOException {
    Map<String, String> mapIDs = Collections.singletonMap("_id", id);
    DataStoreSearchResult dataStoreSearchResult = getESClient()
        .searchDocuments("gateway_metering", "dayWiseAggregatedDetails",
            GatewayQueryHelper.buildKeyValueQuery(mapIDs), -1L, -1, LicenseMetricsInfo.class);
    // Only the first hit of the _id query is used.
    return (LicenseMetricsInfo) dataStoreSearchResult.getEntities().get(0);
  }

  class Publisher implements Runnable {

    @Override
    public void run() {

      try {

        Set<Map.Entry<String, LicenseMetricsInfo>> metricEntrySet = metricsInfoMap.entrySet();
        Iterator<Map.Entry<String, LicenseMetricsInfo>> metricIterator = metricEntrySet.iterator();

        // The map's iterator is weakly consistent, so entries added during a pass may or may not
        // be visited in it.
        while ( (metricIterator!=null) && metricIterator.hasNext()) {

          Map.Entry<String, LicenseMetricsInfo> metricEntry = metricIterator.next();

          LicenseMetricsInfo info = metricEntry.getValue();

          if (publishToCCM(info)) {
            // Removing through the iterator deletes only the stored entry.
            metricIterator.remove();
          }
        }

      } catch (Exception e) {
        // Any exception ends the whole pass; entries not yet visited stay queued for the next run.
        logger.fatalString("Unable to publish to CCM. Will try again: " + e.getMessage());
      }

    }
  }

  private ElasticsearchClientImpl getESClient() throws IOException {

    // The client is fetched lazily and cached; while getClient yields null, each call retries and
    // then throws IOException, which reaches the catch in Publisher.run.
    if (esClient == null) {
      esClient = ElasticsearchClient.getClient();
    }

    if (esClient == null) {
      throw new IOException("Unable to esatblish connection to Global Elastic");
    }
    return esClient;
  }

  public static MetricsPublisher getInstance() {
    return instance;
  }

}
