/*
 * Simple holder for a URL, user name and password, filled either by the three-argument constructor
 * or by setters after the no-argument one.
 */
package com.zallador.apigateway.migration;

/**
 * Connection to the source data store of a migration: its URL and credentials.
 */
public class ElasticsearchConfig {

    private String url;
    private String username;
    private String password;

    /**
     * Leaves all three fields null until the setters are called.
     */
    public ElasticsearchConfig() {
    }

    public ElasticsearchConfig(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
