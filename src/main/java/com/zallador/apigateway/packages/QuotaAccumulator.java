/*
 * Stores one subscription's invocation counts, quota limit and interval settings for its current
 * interval, keyed by policyActionKey, which is also the entity id and the only field used for
 * equality. Plain accessors hold the stored state. The computed getters for remaining period,
 * quota text and end time are recalculated on each call from startTime, interval, intervalUnit,
 * restoredIntervalInSeconds and startDayOfTheWeek, so those fields must be set before
 * serialization for the derived values to mean anything. For fixed-length units, end time is start
 * plus interval minus the restored seconds. Calendar week and month units delegate to CommonUtils.
 */
package com.zallador.apigateway.packages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.util.CommonUtils;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * NON_NULL drops null-valued properties from the JSON, but getFailureCount maps null to 0, so
 * failureCount is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}", typeName = "quotaaccumulator")
@ApiModel(value = "Usage", description = "This is used to show the current usage of a subscription for the current tenure")
public class QuotaAccumulator implements Serializable, ModelAcceptVisitor<ModelVisitor>, GatewayEntity {

    /**
     * A fixed serialVersionUID keeps Java-serialized instances readable after compatible field
     * changes; changing the value makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = -3171092125067125420L;

    /**
     * Marked as the document id; getEntityId returns it and equals/hashCode compare nothing else.
     */
    @Id
    @ApiModelProperty(hidden = true)
    private String policyActionKey;

    @ApiModelProperty(name = "successCount", value = "This will show the number of successful invokes for the current subscription in the current interval", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer successCount;

    @ApiModelProperty(name = "failureCount", value = "This will show the number of failure invokes for the current subscription in the current interval", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer failureCount;

    @ApiModelProperty(name = "startTime", value = "Start time of the subscription for current interval in milli seconds", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long startTime;

    /**
     * Hidden only from the Swagger model description; Jackson still writes this and the other
     * hidden fields through their public getters whenever they are non-null.
     */
    @ApiModelProperty(hidden = true)
    private Integer lastTickInterval;

    @ApiModelProperty(hidden = true)
    private Integer startTickInterval;

    /**
     * Subtracted as seconds from startTime plus interval in getEndTime, where null counts as zero.
     * It is also passed to both remaining-period helpers.
     */
    @ApiModelProperty(name = "restoredIntervalInSeconds", value = "This value shows the elapses time of subscription in case of restart of the server. This end time and remaining time will be calculated based on start time, interval and restored interval.", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Integer restoredIntervalInSeconds;

    @ApiModelProperty(name = "planId", value = "Plan id of the subscription", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String planId;

    @ApiModelProperty(name = "planName", value = "Plan name of the subscription", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String planName;

    @ApiModelProperty(name = "packageId", value = "Package id of the subscription", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String packageId;

    @ApiModelProperty(name = "packageName", value = "Package name of the subscription", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String packageName;

    @ApiModelProperty(name = "applicationId", value = "Application id of the subscription", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String applicationId;

    @ApiModelProperty(name = "applicationName", value = "Application name of the subscription", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String applicationName;

    @ApiModelProperty(name = "quotaAllowed", value = "Quota (number of invokes) allowed for the subscription for current interval", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long quotaAllowed;

    @ApiModelProperty(name = "usedQuota", value = "Quota (number of invokes) used count for the subscription for current interval", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private Long usedQuota;

    @ApiModelProperty(name = "interval", value = "Interval value of the subscription for current interval", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String interval;

    @ApiModelProperty(name = "intervalUnit", value = "Interval Unit of the subscription for the current interval", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String intervalUnit;

    @ApiModelProperty(name = "startDayOfTheWeek", value = "Start of the week configured in API gateway", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    private String startDayOfTheWeek;

    @ApiModelProperty(hidden = true)
    private Long lastSurvivalTime;

    @ApiModelProperty(hidden = true)
    private Boolean multipleEntry;

    public String getPolicyActionKey() {
        return policyActionKey;
    }

    public void setPolicyActionKey(String policyActionKey) {
        this.policyActionKey = policyActionKey;
    }

    public Integer getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Integer successCount) {
        this.successCount = successCount;
    }

    /**
     * Returns a primitive and maps an unset count to 0, unlike getSuccessCount, which can return
     * null. Callers can therefore unbox without a null check.
     */
    public int getFailureCount() {
        return failureCount == null ? 0 : failureCount;
    }

    public void setFailureCount(Integer failureCount) {
        this.failureCount = failureCount;
    }

    @JsonProperty("startTime")
    public Long getStartTime() {
        return startTime;
    }

    @JsonProperty("startTime")
    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getLastSurvivalTime() {
        return lastSurvivalTime;
    }

    public void setLastSurvivalTime(Long lastSurvivalTime) {
        this.lastSurvivalTime = lastSurvivalTime;
    }

    public Integer getLastTickInterval() {
        return lastTickInterval;
    }

    public Integer getRestoredIntervalInSeconds() {
        return restoredIntervalInSeconds;
    }

    public void setRestoredIntervalInSeconds(Integer restoredIntervalInSeconds) {
        this.restoredIntervalInSeconds = restoredIntervalInSeconds;
    }

    public void setLastTickInterval(Integer lastTickInterval) {
        this.lastTickInterval = lastTickInterval;
    }

    public Integer getStartTickInterval() {
        return startTickInterval;
    }

    public void setStartTickInterval(Integer startTickInterval) {
        this.startTickInterval = startTickInterval;
    }

    public String getStartDayOfTheWeek() {
        return startDayOfTheWeek;
    }

    public void setStartDayOfTheWeek(String startDayOfTheWeek) {
        this.startDayOfTheWeek = startDayOfTheWeek;
    }

    public Boolean getMultipleEntry() {
        return multipleEntry;
    }

    public void setMultipleEntry(Boolean multipleEntry) {
        this.multipleEntry = multipleEntry;
    }

    /**
     * JsonIgnore keeps this duplicate of the key out of the JSON; it returns exactly
     * getPolicyActionKey().
     */
    @JsonIgnore
    public String getEntityId() {
        return getPolicyActionKey();
    }

    @Override
    public void accept(ModelVisitor v) throws Exception {
        // nothing to do here
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        // An exact class comparison means an instance of a subclass never equals a
        // QuotaAccumulator, even when the keys match.
        if (o.getClass() != this.getClass())
            return false;

        // Only the key is compared, so copies with different counts count as one entry in sets and
        // maps. Two instances whose keys are both null are equal, because Objects.equals treats
        // two nulls as equal.
        return Objects.equals(((QuotaAccumulator) o).getPolicyActionKey(), policyActionKey);
    }

    @Override
    public int hashCode() {
        // The hash comes from the key alone, which matches equals; a null key hashes to 0.
        // Changing the key while the object sits in a hash-based collection makes it unreachable
        // there.
        return Objects.hashCode(policyActionKey);
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public Long getQuotaAllowed() {
        return quotaAllowed;
    }

    public void setQuotaAllowed(Long quotaAllowed) {
        this.quotaAllowed = quotaAllowed;
    }

    public Long getUsedQuota() {
        return usedQuota;
    }

    public void setUsedQuota(Long usedQuota) {
        this.usedQuota = usedQuota;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getIntervalUnit() {
        return intervalUnit;
    }

    public void setIntervalUnit(String intervalUnit) {
        this.intervalUnit = intervalUnit;
    }

    /**
     * There is no backing field or setter, so this is output-only and recomputed on every call
     * from the five interval fields. The arguments go in the helper's parameter order: start day,
     * interval, restored seconds, start time, unit.
     */
    @JsonProperty("remainingPeriod")
    @ApiModelProperty(name = "remainingPeriod", value = "Remaining period of the subscription as text for the current interval", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    public String getRemainingPeriod() {
        return IntervalUnit.getReadableFormat(startDayOfTheWeek, getInterval(), getRestoredIntervalInSeconds(), getStartTime(), getIntervalUnit());
    }

    /**
     * Passes the same inputs in the same order as getRemainingPeriod, but returns the result as a
     * millisecond count.
     */
    @JsonProperty("remainingPeriodInMillis")
    @ApiModelProperty(name = "remainingPeriodInMillis", value = "Remaining period of the subscription in milli seconds for the current interval", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    public Long getRemainingPeriodInMillis() {
        return IntervalUnit.getRemainingInMillis(startDayOfTheWeek, getInterval(), getRestoredIntervalInSeconds(), getStartTime(), getIntervalUnit());
    }

    @JsonProperty("quota")
    @ApiModelProperty(name = "quota", value = "Quota (number of invokes) of the subscription as text for the current interval", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    public String getQuota() {
        // Example: quotaAllowed 100, interval "1" and a recognised unit give "100 / 1 " followed
        // by the unit's name. An unrecognised unit leaves a trailing space ("100 / 1 "), and a
        // null quotaAllowed or interval prints as "null". unitFromString is evaluated twice.
        return getQuotaAllowed() + " / " + getInterval() + " " + (IntervalUnit.unitFromString(getIntervalUnit()) != null ? IntervalUnit.unitFromString(getIntervalUnit()).getName() : "");
    }

    @JsonProperty("endTime")
    @ApiModelProperty(name = "endTime", value = "End time of the subscription in milli seconds for the current interval", accessMode = ApiModelProperty.AccessMode.READ_ONLY)
    public Long getEndTime() {

        // -1 is the sentinel for a missing or non-positive startTime, or a null or blank
        // intervalUnit; nothing is computed in that case.
        if (getStartTime() == null || getStartTime() <= 0 || getIntervalUnit() == null || getIntervalUnit().trim().length() == 0) {
            return -1L;
        }

        // Units other than calendar week and calendar month (case-insensitive) are treated as
        // fixed lengths. The converted interval is multiplied by 60,000, so it is used as minutes.
        if (!IntervalUnit.CALENDAR_WEEK.getValue().equalsIgnoreCase(getIntervalUnit()) && !IntervalUnit.CALENDAR_MONTH.getValue().equalsIgnoreCase(getIntervalUnit())) {
            long intervalInMillis;
            intervalInMillis = CommonUtils.getConvertedAlertInterval(getInterval(), getIntervalUnit()) * 60L * 1000L;
            // Example: startTime 1,000,000, a converted interval of 5 and 30 restored seconds give
            // 1,000,000 + 300,000 − 30,000 = 1,270,000.
            return getStartTime() + intervalInMillis - (getRestoredIntervalInSeconds() == null ? 0 : getRestoredIntervalInSeconds()) * 1000;
        } else {

            // The calendar branches take the end from CommonUtils using startTime and interval and
            // do not subtract restoredIntervalInSeconds. Only the week variant uses
            // startDayOfTheWeek.
            if (IntervalUnit.CALENDAR_WEEK.getValue().equalsIgnoreCase(getIntervalUnit())) {
                return CommonUtils.getEndTimeForCalendarWeek(getStartTime(), getInterval(), getStartDayOfTheWeek());
            } else if (IntervalUnit.CALENDAR_MONTH.getValue().equalsIgnoreCase(getIntervalUnit())) {
                return CommonUtils.getEndTimeForCalendarMonth(getStartTime(), getInterval());
            }

            return -1L;
        }

    }

    @Override
    public String toString() {
        // Omits startTickInterval, restoredIntervalInSeconds, startDayOfTheWeek, multipleEntry and
        // every computed value; null fields print as "null".
        return "QuotaAccumulator{" +
                "policyActionKey='" + policyActionKey + '\'' +
                ", successCount=" + successCount +
                ", failureCount=" + failureCount +
                ", lastSurvivalTime=" + startTime +
                ", lastTickInterval=" + lastTickInterval +
                ", planId='" + planId + '\'' +
                ", planName='" + planName + '\'' +
                ", packageId='" + packageId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", applicationId='" + applicationId + '\'' +
                ", applicationName='" + applicationName + '\'' +
                ", quotaAllowed=" + quotaAllowed +
                ", usedQuota=" + usedQuota +
                ", interval='" + interval + '\'' +
                ", intervalUnit='" + intervalUnit + '\'' +
                '}';
    }

}
