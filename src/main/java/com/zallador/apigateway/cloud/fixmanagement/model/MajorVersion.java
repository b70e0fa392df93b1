/*
 * Holds one major version's latest fix version, release date and age, with getters and setters
 * only; nothing links the fields or checks the date text.
 */
package com.zallador.apigateway.cloud.fixmanagement.model;

public class MajorVersion {

	String majorVersion;
	String latestFixVersion;
	String releaseDate;	
	/**
	 * Stays 0 until setAge is called.
	 */
	long age;
	
	public String getMajorVersion() {
		return majorVersion;
	}
	public void setMajorVersion(String majorVersion) {
		this.majorVersion = majorVersion;
	}
	public String getLatestFixVersion() {
		return latestFixVersion;
	}
	public void setLatestFixVersion(String latestFixVersion) {
		this.latestFixVersion = latestFixVersion;
	}
	public String getReleaseDate() {
		return releaseDate;
	}
	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}
	public long getAge() {
		return age;
	}
	public void setAge(long age) {
		this.age = age;
	}
	
	
	
	
}
