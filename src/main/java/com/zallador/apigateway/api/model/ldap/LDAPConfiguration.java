/*
 * Holds authentication-provider settings (cache size, credential cache lifetime, provider choice
 * and a list of LDAP directories) and defines value equality over them. equals and hashCode follow
 * one rule: any two configurations whose provider is "local", ignoring case, are equal. Otherwise
 * cache size, cache TTL, provider and the directories decide, with directory order ignored.
 * cacheExpire and cdsRunning are left out of both, so changing them never changes equality.
 * NON_NULL inclusion drops null fields from JSON.
 */
package com.zallador.apigateway.api.model.ldap;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.util.CommonUtils;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LDAPConfiguration {

    /**
     * Sizes and durations are kept as strings. The defaults quoted in the annotations are not
     * applied here, so unset values stay null.
     */
    @ApiModelProperty(value="The maximum number of LDAP users Integration Server can keep in memory in the user cache. The default is 10.")
    private String cacheSize;

    @ApiModelProperty(value="The number of minutes an LDAP user's credentials (userid and password) can remain in the credential cache before being purged. The default is 60 minutes.")
    private String cacheTTL;

    /**
     * Hidden from the generated API documentation, so it is not offered as a documented field.
     */
    @ApiModelProperty(hidden=true)
    private String cacheExpire;

    @ApiModelProperty(value="Choose the authentication provider. Possible values are 'local' and 'LDAP' ")
    private String provider;

    /**
     * Starts empty rather than null; equals depends on this when it reads the sizes of both lists.
     */
    @ApiModelProperty(value="List of LDAP directories. This field is applicable when LDAP provider is chosen.")
    private List<LDAPDirectory> ldapDirectoryList = new ArrayList<>();

    private boolean cdsRunning;

    public List<LDAPDirectory> getLdapDirectoryList() {
        return ldapDirectoryList;
    }

    public void setLdapDirectoryList(List<LDAPDirectory> ldapDirectoryList) {
        this.ldapDirectoryList = ldapDirectoryList;
    }

    public String getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(String cacheSize) {
        this.cacheSize = cacheSize;
    }

    public String getCacheTTL() {
        return cacheTTL;
    }

    public void setCacheTTL(String cacheTTL) {
        this.cacheTTL = cacheTTL;
    }

    public String getCacheExpire() {
        return cacheExpire;
    }

    public void setCacheExpire(String cacheExpire) {
        this.cacheExpire = cacheExpire;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        LDAPConfiguration that;

        if(obj == null) {
            return result;
        }


        if (obj.getClass() != this.getClass()) {
            return false;
        }

        that = (LDAPConfiguration) obj;

        // Treat local as a special case
        // Will not take default values in to equality equation
        if("local".equalsIgnoreCase(this.getProvider()) && "local".equalsIgnoreCase(that.getProvider())) {
            // Returned before the cache and directory fields are read. For example, local with
            // cache size 10 equals local with cache size 50.
            return true;
        }

        // CommonUtils.compareStrings decides each string comparison, including how nulls are
        // handled. The directory lists are examined only if all three strings match.
        result = (
                CommonUtils.compareStrings(this.getCacheSize(), that.getCacheSize())
                        && CommonUtils.compareStrings(this.getCacheTTL(), that.getCacheTTL())
                        && CommonUtils.compareStrings(this.getProvider(), that.getProvider()));

        if (!result) {
            return result;
        }

        // Lists must be the same size, then each directory here must match its own entry in the other list.
        // For example [A, A] and [A, B] do not compare equal.
        if(this.getLdapDirectoryList().size() != that.getLdapDirectoryList().size()) {
            return false;
        }

        // Order is ignored: each directory needs an equal entry in the other list not already matched.
        List<LDAPDirectory> remaining = new ArrayList<>(that.getLdapDirectoryList());
        for (LDAPDirectory thisLdapDirectory : this.getLdapDirectoryList()) {
            result = false;
            for (LDAPDirectory thatDirectory: remaining) {
                if (thisLdapDirectory.equals(thatDirectory)) {
                    remaining.remove(thatDirectory);
                    result = true;
                    break;
                }
            }

            if (!result) {
                break;
            }
        }

        // With two empty lists the loop never runs, and result keeps the true from the string
        // comparison.
        return result;
    }

    @Override
    public int hashCode() {
        // Hash covers cache size, TTL, provider and the directory list (order ignored); cacheExpire and
        // cdsRunning are excluded. All local configurations share one hash.
        if ("local".equalsIgnoreCase(getProvider())) {
            return "local".hashCode();
        }
        // Summing is what makes the list hash independent of order: [A, B] and [B, A] give the
        // same sum.
        int directoriesHash = getLdapDirectoryList() == null ? 0
                : getLdapDirectoryList().stream().mapToInt(Objects::hashCode).sum();
        return Objects.hash(getCacheSize(), getCacheTTL(), getProvider(), directoriesHash);
    }

    public boolean isCdsRunning() {
        return cdsRunning;
    }

    public void setCdsRunning(boolean cdsRunning) {
        this.cdsRunning = cdsRunning;
    }
}
