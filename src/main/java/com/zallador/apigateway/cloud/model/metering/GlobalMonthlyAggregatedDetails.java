/*
 * Records one month's usage total against the license limit for a given customer and stage, stored
 * in the fixed gateway_metering index. It mirrors MonthlyAggregatedDetails, including its
 * typeName, and adds customer and stage fields.
 */
package com.zallador.apigateway.cloud.model.metering;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import java.io.Serializable;

/**
 * Unknown JSON properties are ignored on read. NON_NULL leaves out only the null strings (id,
 * customer, stage), while year, totalUsage, licenseLimit and yearAndMonth are always written and
 * default to 0.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Document(indexName = "gateway_metering", typeName = "monthlyAggregatedDetails")
/**
 * Class which represents API usage details grouped monthly
 *
 */
public class GlobalMonthlyAggregatedDetails implements Serializable {
	
	@Id
    private String id;
	
    private int year;
    
    private long totalUsage;
    
    private long licenseLimit;

    private long yearAndMonth;
    
    /**
     * Customer and stage are free strings; nothing here checks them against CustomerMetaInfo or
     * StageMetaInfo.
     */
    private String customer;
    
    private String stage;

	public long getYearAndMonth() {
		return yearAndMonth;
	}

	public void setYearAndMonth(long yearAndMonth) {
		this.yearAndMonth = yearAndMonth;
	}

	public long getTotalUsage() {
		return totalUsage;
	}

	public void setTotalUsage(long totalUsage) {
		this.totalUsage = totalUsage;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public long getLicenseLimit() {
		return licenseLimit;
	}

	public void setLicenseLimit(long licenseLimit) {
		this.licenseLimit = licenseLimit;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getStage() {
		return stage;
	}

	public void setStage(String stage) {
		this.stage = stage;
	}
	
}
