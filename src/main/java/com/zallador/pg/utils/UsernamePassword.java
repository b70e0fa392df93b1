package com.zallador.pg.utils;

/**
 * A user name and password (and the domain the user belongs to, when given), e.g. taken from a
 * Basic Authorization header.
 */
public class UsernamePassword {

    private String userName;

    private String password;

    private String domainName;

    public UsernamePassword() {
    }

    public UsernamePassword(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
