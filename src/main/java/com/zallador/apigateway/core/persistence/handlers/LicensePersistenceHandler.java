/*
 * Stores and queries license usage data (metrics, notification criteria, notifications, per-API
 * usage records, monthly aggregates) plus gateway API listings by delegating each call to one of
 * six Elasticsearch-backed repositories injected through the setters. Saves and usage counts check
 * for an unset repository and quietly skip or return zero. Lookups, filters, updates and deletes
 * call the repository directly, so they need it set first. Current-month methods derive a
 * zero-padded month/year key from the system clock in the JVM's default time zone.
 */
package com.zallador.apigateway.core.persistence.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.license.APIUsageDetails;
import com.zallador.apigateway.api.model.license.LicenseMetrics;
import com.zallador.apigateway.api.model.license.MonthlyAggregatedDetails;
import com.zallador.apigateway.api.model.license.NotificationCriteria;
import com.zallador.apigateway.api.model.license.Notifications;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;
import com.zallador.apigateway.core.datastore.repo.GatewayAPIRepository;
import com.zallador.apigateway.core.datastore.repo.LicenseAPIUsageDetailsRepository;
import com.zallador.apigateway.core.datastore.repo.LicenseMetricsRepository;
import com.zallador.apigateway.core.datastore.repo.LicenseMonthlyAggregatedDetails;
import com.zallador.apigateway.core.datastore.repo.LicenseNotificationCriteriaRepository;
import com.zallador.apigateway.core.datastore.repo.LicenseNotificationsRepository;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.pgmen.events.ILicensePersistenceHandler;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 *
 * This Implementation class will serve as a central place for all the querying and updating related stuff for License metrics.
 *
 */
public class LicensePersistenceHandler implements ILicensePersistenceHandler {

    private LicenseMetricsRepository licenseRepository;

    private LicenseNotificationCriteriaRepository licenseNotificationCriteriaRepository;

    private LicenseNotificationsRepository licenseNotificationsRepository;

    private LicenseAPIUsageDetailsRepository licenseAPIUsageDetailsRepository;

    /**
     * Typed without a Repository suffix, yet assigned wherever a GatewayElasticsearchRepository is
     * expected, as in saveMonthlyAggregatedDetails.
     */
    private LicenseMonthlyAggregatedDetails licenseMonthlyAggregatedDetailsRepository;

    private GatewayAPIRepository apiRepository;


    public LicenseMonthlyAggregatedDetails getLicenseMonthlyAggregatedDetailsRepository() {
        return licenseMonthlyAggregatedDetailsRepository;
    }

    public void setLicenseMonthlyAggregatedDetailsRepository(LicenseMonthlyAggregatedDetails licenseMonthlyAggregatedDetailsRepository) {
        this.licenseMonthlyAggregatedDetailsRepository = licenseMonthlyAggregatedDetailsRepository;
    }

    public GatewayAPIRepository getApiRepository() {
        return apiRepository;
    }

    public void setApiRepository(GatewayAPIRepository apiRepository) {
        this.apiRepository = apiRepository;
    }

    public LicenseAPIUsageDetailsRepository getLicenseAPIUsageDetailsRepository() {
        return licenseAPIUsageDetailsRepository;
    }

    public void setLicenseAPIUsageDetailsRepository(LicenseAPIUsageDetailsRepository licenseAPIUsageDetailsRepository) {
        this.licenseAPIUsageDetailsRepository = licenseAPIUsageDetailsRepository;
    }

    public LicenseMetricsRepository getLicenseRepository() {
        return licenseRepository;
    }

    public void setLicenseRepository(LicenseMetricsRepository licenseRepository) {
        this.licenseRepository = licenseRepository;
    }

    public LicenseNotificationCriteriaRepository getLicenseNotificationCriteriaRepository() {
        return licenseNotificationCriteriaRepository;
    }

    public void setLicenseNotificationCriteriaRepository(LicenseNotificationCriteriaRepository licenseNotificationCriteriaRepository) {
        this.licenseNotificationCriteriaRepository = licenseNotificationCriteriaRepository;
    }

    public LicenseNotificationsRepository getLicenseNotificationsRepository() {
        return licenseNotificationsRepository;
    }

    public void setLicenseNotificationsRepository(LicenseNotificationsRepository licenseNotificationsRepository) {
        this.licenseNotificationsRepository = licenseNotificationsRepository;
    }

    @Override
    public void saveLicenseMetrics(LicenseMetrics event) {
        // Metrics events are dropped without error when no metrics repository is set.
        if (licenseRepository != null) {
            this.licenseRepository.softIndex(event);
        }
    }

    @Override
    public BigDecimal currentMonthUsage() {
        // Zero comes back when no metrics repository is set, so callers cannot tell that case from
        // a month with no usage.
        BigDecimal totalCount = new BigDecimal(0);
        if (licenseRepository != null) {
            totalCount = BigDecimal.valueOf(licenseRepository.fetchUsageOfCurrentMonth());
        }
        return totalCount;
    }


    @Override
    public BigDecimal getMonthlyUsage(String monthAndYear) {
        BigDecimal totalCount = new BigDecimal(0);
        if (licenseRepository != null) {
            totalCount = BigDecimal.valueOf(licenseRepository.fetchUsageOfMonth(monthAndYear));
        }
        return totalCount;
    }


    @Override
    public long apiSpecificUsageForMonth(String monthAndYear, String apiId) {
        long totalCount = 0L;
        if (licenseRepository != null) {
            // Same zero fallback as the monthly totals; monthAndYear is passed through unchecked.
            totalCount = licenseRepository.fetchAPIUsageCountForMonth(monthAndYear, apiId);
        }
        return totalCount;
    }

    @Override
    public List<NotificationCriteria> getAllNotifications() {
        // Reads every record from the notifications repository; the raw repository type lets
        // findAll's result be assigned to this list without a cast.
        GatewayElasticsearchRepository repository = getLicenseNotificationsRepository();
        List<NotificationCriteria> allNotifications = repository.findAll();
        return allNotifications;
    }

    @Override
    public void saveNotification(Notifications notification) {
        GatewayElasticsearchRepository repository = getLicenseNotificationsRepository();
        if (repository != null) {
            repository.index(notification);
        }
    }

    @Override
    public void saveAPIUsageDetailsRecord(APIUsageDetails apiUsageDetails) {
        GatewayElasticsearchRepository repository = getLicenseAPIUsageDetailsRepository();
        if (repository != null) {
            repository.index(apiUsageDetails);
        }
    }


    @Override
    public boolean checkNotificationExistsAlready(Map<String, String> fields) {
        // The full match list is fetched only to count it; a single match makes the result true.
        long existingRecordCount = getLicenseNotificationsRepository().byFilter(fields).size();
        return existingRecordCount > 0;
    }

    @Override
    public boolean checkNotificationCriteriaExistsAlready(Map<String, String> fields) {

        long existingRecordCount = getLicenseNotificationCriteriaRepository().byFilter(fields).size();
        return existingRecordCount > 0;
    }

    @Override
    public void saveNotificationCriteria(NotificationCriteria notificationCriteria) {
        GatewayElasticsearchRepository repository = getLicenseNotificationCriteriaRepository();
        if (repository != null) {
            repository.index(notificationCriteria);
        }
    }

    @Override
    public void updateNotificationCriteria(NotificationCriteria notificationCriteria) {
        // Replacement is delete-then-index on the same id, so the stored copy is overwritten
        // rather than merged; if indexing throws after the delete, the old record is already gone.
        getLicenseNotificationCriteriaRepository().delete(notificationCriteria.getId());
        getLicenseNotificationCriteriaRepository().index(notificationCriteria);
    }


    @Override
    public void updateAPIUsageDetailsRecord(APIUsageDetails apiUsageDetails) {
        // Same delete-then-index replacement as for notification criteria, keyed by the usage
        // record's id.
        getLicenseAPIUsageDetailsRepository().delete(apiUsageDetails.getId());
        getLicenseAPIUsageDetailsRepository().index(apiUsageDetails);
    }


    @Override
    public List<NotificationCriteria> getAllNotificationCriteria() {
        GatewayElasticsearchRepository repository = getLicenseNotificationCriteriaRepository();
        List<NotificationCriteria> allNotificationCriteria = repository.findAll();
        return allNotificationCriteria;
    }

    @Override
    public NotificationCriteria getNotificationCriteria(String id) {
        NotificationCriteria criteria = getLicenseNotificationCriteriaRepository().findOne(id);
        return criteria;
    }


    @Override
    public APIUsageDetails getAPIUsageDetailsRecord(String id) {
        APIUsageDetails apiUsageDetails = getLicenseAPIUsageDetailsRepository().findOne(id);
        return apiUsageDetails;
    }

    @Override
    public boolean deleteNotificationCriteria(String notificationCriteriaId) {
        boolean flag;
        // Any exception from the delete, including the null dereference when no repository is set,
        // is reported as false instead of propagating.
        try {
            getLicenseNotificationCriteriaRepository().delete(notificationCriteriaId, true);
            flag = true;
        } catch (Exception e) {
            flag = false;
        }
        return flag;

    }


    @Override
    public boolean deleteAllNotifications() {
        boolean flag;
        try {
            // As with criteria deletion, any failure, an unset repository included, turns into
            // false.
            getLicenseNotificationsRepository().deleteAllNotifications();
            flag = true;
        } catch (Exception e) {
            flag = false;
        }
        return flag;

    }

    @Override
    public List<Notifications> getCurrentMonthNotifications() {
        Date date = new Date();
        // The month is taken in the server's default zone, so near a month boundary the key
        // depends on where the JVM runs.
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        HashMap<String, String> fields = new HashMap<String, String>();
        // The "00" pattern pads months to two digits, e.g. month 3 becomes "03", giving "03/"
        // followed by the four-digit year as the filter value.
        NumberFormat formatter = new DecimalFormat("00");
        String monthValue = formatter.format(localDate.getMonthValue());
        String monthAndYear = monthValue + "/"+ localDate.getYear();
        fields.put("monthAndYear", monthValue + "/" + localDate.getYear());
        List<Notifications> notifications = getLicenseNotificationsRepository().byFilter(fields);
        return notifications;
    }

    @Override
    public Notifications getCurrentMonthLatestNotification() {
        Date date = new Date();
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        NumberFormat formatter = new DecimalFormat("00");
        String monthValue = formatter.format(localDate.getMonthValue());
        String monthAndYear = monthValue + "/"+ localDate.getYear();
        // The returned mark is used below as the exact notifyAt value to match; zero or less skips
        // the second query and yields null.
        long notifyAt = getLicenseNotificationsRepository().getRecentNotificationMark(monthAndYear);
        if (notifyAt > 0) {
            HashMap<String, String[]> fields = new HashMap<String, String[]>();
            fields.put("monthAndYear",new String[]{monthAndYear});
            fields.put("notifyAt",new String[]{String.valueOf(notifyAt)});
            // Each field maps to an array of accepted values, so a notification of either listed
            // type matches.
            fields.put("notificationType", new String[]{"UI-notification", "both"});
            List<Notifications> notification = getLicenseNotificationsRepository().getLatestNotification(fields);
            if (notification != null && !notification.isEmpty()) {
                // Only the first hit is returned; its order is whatever getLatestNotification
                // produces.
                return notification.get(0);
            }
           return null;
        } else {
            return null;
        }
    }

    @Override
    public Collection<GatewayAPI> getAllGatewayAPIS(String[] fields) {
        // Builds a match-all query over every stored API, restricted to the requested fields,
        // which are passed on as given.
        Collection<BaseGatewayAPI> baseGatewayAPI = getApiRepository().findRecords(new GatewayQuery.RootQuery.RootQueryBuilder()
                .withQuery(new GatewayQuery.MatchAllQuery.MatchAllQueryBuilder()
                        .build()).withIncludedFields(fields).build());
        // Copies into a new list, widening the element type from BaseGatewayAPI to GatewayAPI.
        return new ArrayList<GatewayAPI>(baseGatewayAPI);
    }

    @Override
    public void saveMonthlyAggregatedDetails(MonthlyAggregatedDetails monthlyAggregatedDetails){
        GatewayElasticsearchRepository repository = getLicenseMonthlyAggregatedDetailsRepository();
        if (repository != null) {
            repository.index(monthlyAggregatedDetails);
        }
    }

    @Override
    public MonthlyAggregatedDetails getLicenseUsageDetails(int month, int year){
        // The key is built without zero-padding, so month 3 gives "3/" followed by the year, and
        // that string is looked up as the record's id.
        String monthAndYear = month + "/" + year;
        return getLicenseMonthlyAggregatedDetailsRepository().findOne(monthAndYear);
    }


}
