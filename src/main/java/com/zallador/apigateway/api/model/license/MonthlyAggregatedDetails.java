/*
 * Holds one month's aggregated API usage total beside the license limit. It is stored as a
 * document in the same gateway_{0}_license index pattern that NotificationCriteria uses, told
 * apart by its typeName.
 */
package com.zallador.apigateway.api.model.license;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;

import java.io.Serializable;

/**
 * NON_NULL drops only null values, so of these fields only id can be left out; the int and long
 * fields are always written, with 0 when unset.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Document(indexName = "gateway_{0}_license", typeName = "monthlyAggregatedDetails")
/**
 * Class which represents API usage details grouped monthly
 *
 */
public class MonthlyAggregatedDetails implements Serializable {
    @Id
    private String id;
    private int year;
    private long totalUsage;
    private long licenseLimit;
    private long yearAndMonth;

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
}
