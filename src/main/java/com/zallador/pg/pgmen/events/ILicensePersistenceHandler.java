/*
 * Declares storage and queries for licence usage: per-transaction metrics, monthly totals, per-API
 * monthly usage, notification criteria, the notifications they raise, and monthly aggregates.
 * Months are given in two ways. getMonthlyUsage and apiSpecificUsageForMonth take a monthAndYear
 * string, while getLicenseUsageDetails takes separate int month and year values. The interface
 * states no format for monthAndYear, so implementations and callers must agree on one.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.license.APIUsageDetails;
import com.zallador.apigateway.api.model.license.LicenseMetrics;
import com.zallador.apigateway.api.model.license.MonthlyAggregatedDetails;
import com.zallador.apigateway.api.model.license.NotificationCriteria;
import com.zallador.apigateway.api.model.license.Notifications;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stores the transaction-based licence usage records and notifications.
 */
public interface ILicensePersistenceHandler {

    void saveLicenseMetrics(LicenseMetrics event);

    BigDecimal currentMonthUsage();

    BigDecimal getMonthlyUsage(String monthAndYear);

    long apiSpecificUsageForMonth(String monthAndYear, String apiId);

    List<NotificationCriteria> getAllNotifications();

    void saveNotification(Notifications notification);

    void saveAPIUsageDetailsRecord(APIUsageDetails apiUsageDetails);

    /**
     * Matches on a map of field names to values; how the fields are compared is left to the
     * implementation.
     */
    boolean checkNotificationExistsAlready(Map<String, String> fields);

    boolean checkNotificationCriteriaExistsAlready(Map<String, String> fields);

    void saveNotificationCriteria(NotificationCriteria notificationCriteria);

    void updateNotificationCriteria(NotificationCriteria notificationCriteria);

    void updateAPIUsageDetailsRecord(APIUsageDetails apiUsageDetails);

    List<NotificationCriteria> getAllNotificationCriteria();

    NotificationCriteria getNotificationCriteria(String id);

    APIUsageDetails getAPIUsageDetailsRecord(String id);

    boolean deleteNotificationCriteria(String notificationCriteriaId);

    boolean deleteAllNotifications();

    List<Notifications> getCurrentMonthNotifications();

    Notifications getCurrentMonthLatestNotification();

    Collection<GatewayAPI> getAllGatewayAPIS(String[] fields);

    void saveMonthlyAggregatedDetails(MonthlyAggregatedDetails monthlyAggregatedDetails);

    MonthlyAggregatedDetails getLicenseUsageDetails(int month, int year);
}
