/*
 * Holds the connection and lookup settings of one LDAP directory: URL, bind principal and
 * password, timeout, pool sizes, DN prefix and suffix, user and group roots and the attribute
 * names used to read users and groups. Most fields are strings with plain accessors. The two
 * Boolean switches have both a raw getter, which may return null, and an is-style helper hidden
 * from JSON that turns null into false. NON_NULL keeps unset fields out of the JSON output.
 */
package com.zallador.apigateway.api.model.ldap;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LDAPDirectory implements Serializable {
    /**
     * A primitive int, so it reads as 0 whenever it was never set.
     */
    private int index;
    private String url;
    private String principal;
    /**
     * Stored as given; no masking or encoding happens here.
     */
    private String password;
    /**
     * Timeout and both pool sizes are held as text; this class does no parsing and no check that
     * poolMin stays below poolMax.
     */
    private String timeout;
    private String poolMin;
    private String poolMax;
    /**
     * Boxed so three states survive: true, false and unset (null).
     */
    private Boolean useCaching;
    private Boolean useaf;
    private String dnPrefix;
    private String dnSuffix;
    private String group;
    private String userRootDn;
    private String uidProp;
    private String groupRootDN;
    private String groupIdProperty;
    private String memberAttribute;
    private String userEmailAttribute;

    private static final long serialVersionUID = 1L;
    /**
     * False when unset.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public boolean isUseCaching() {
        // Boolean.TRUE.equals treats null and FALSE alike, so useCaching null gives false and TRUE
        // gives true, with no null check for callers.
        return Boolean.TRUE.equals(useCaching);
    }

    /**
     * False when unset.
     */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public boolean isUseaf() {
        // Same rule as isUseCaching: only an explicit TRUE yields true.
        return Boolean.TRUE.equals(useaf);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getPoolMin() {
        return poolMin;
    }

    public void setPoolMin(String poolMin) {
        this.poolMin = poolMin;
    }

    public String getPoolMax() {
        return poolMax;
    }

    public void setPoolMax(String poolMax) {
        this.poolMax = poolMax;
    }

    /**
     * Returns the raw value, which may be null; use isUseCaching when a plain boolean is needed.
     */
    public Boolean getUseCaching() {
        return useCaching;
    }

    public void setUseCaching(Boolean useCaching) {
        this.useCaching = useCaching;
    }

    /**
     * Raw value, possibly null; isUseaf gives the null-safe boolean.
     */
    public Boolean getUseaf() {
        return useaf;
    }

    public void setUseaf(Boolean useaf) {
        this.useaf = useaf;
    }

    public String getDnPrefix() {
        return dnPrefix;
    }

    public void setDnPrefix(String dnPrefix) {
        this.dnPrefix = dnPrefix;
    }

    public String getDnSuffix() {
        return dnSuffix;
    }

    public void setDnSuffix(String dnSuffix) {
        this.dnSuffix = dnSuffix;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getUserRootDn() {
        return userRootDn;
    }

    public void setUserRootDn(String userRootDn) {
        this.userRootDn = userRootDn;
    }

    public String getUidProp() {
        return uidProp;
    }

    public void setUidProp(String uidProp) {
        this.uidProp = uidProp;
    }

    public String getGroupRootDN() {
        return groupRootDN;
    }

    public void setGroupRootDN(String groupRootDN) {
        this.groupRootDN = groupRootDN;
    }

    public String getGroupIdProperty() {
        return groupIdProperty;
    }

    public void setGroupIdProperty(String groupIdProperty) {
        this.groupIdProperty = groupIdProperty;
    }

    public String getMemberAttribute() {
        return memberAttribute;
    }

    public void setMemberAttribute(String memberAttribute) {
        this.memberAttribute = memberAttribute;
    }

    public String getUserEmailAttribute() {
        return userEmailAttribute;
    }

    public void setUserEmailAttribute(String userEmailAttribute) {
        this.userEmailAttribute = userEmailAttribute;
    }
}
