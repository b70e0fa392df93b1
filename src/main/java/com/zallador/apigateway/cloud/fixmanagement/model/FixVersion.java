package com.zallador.apigateway.cloud.fixmanagement.model;

/**
 * One available fix of the gateway as listed by the fix repository: fixVersion is a number, releaseDate a date text, age the days since release.
 */
public class FixVersion {

    private String fixVersion;
    private String latestFixVersion;
    private String releaseDate;
    private long age;

    public String getFixVersion() {
        return fixVersion;
    }

    public void setFixVersion(String fixVersion) {
        this.fixVersion = fixVersion;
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
