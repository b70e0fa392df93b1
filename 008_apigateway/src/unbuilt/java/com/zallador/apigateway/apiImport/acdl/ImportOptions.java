/*
 * Holds the settings for one asset import: an overwrite flag for each asset type, a wildcard
 * overwrite-all flag, switches for hot deploy, rollback, promotion, preserving asset state and
 * closing version gaps, the importing user, and a shared archive log and reverse dependency map.
 * The overwrite flags are filled by readOverwriteOptions from a comma-separated string, and the
 * other values come from setters. Most is* overwrite getters also return true when overWriteAll is
 * set, so a single "*" token turns them on. isOverWriteRule and the promotion form of
 * isOverWriteAliases read only their own flag. Every field starts false or null except
 * importVersion, so an untouched instance reports no overwrite.
 */
package com.zallador.apigateway.apiImport.acdl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ImportOptions {

    /**
     * Of these per-type flags, only overWriteRule has a setter, and readOverwriteOptions only ever
     * sets flags to true and never back to false.
     */
    private boolean overWriteApis = false;
    private boolean overWritePolicies = false;
    private boolean overWritePolicyActions = false;
    private boolean overWriteApplications = false;
    private boolean overWriteAliases = false;
    private boolean overWritePlans = false;
    private boolean overWritePackages = false;
    private boolean overWriteSubscriptions = false;
    private boolean overWriteAdministratorSettings = false;
    private boolean overWriteScopeData = false;
    private boolean overWritePortalGateway = false;
    private boolean overWriteAssertions = false;
    private boolean overWriteApprovalConfigurations = false;
    private boolean overWriteOutboundProxies = false;
    private boolean overWriteUrlAliases = false;
    /**
     * Wildcard flag set by the "*" token, which most overwrite getters OR with their own flag.
     */
    private boolean overWriteAll = false;
    /**
     * Not parsed from the overwrite string; only setHotDeployEnabled changes it.
     */
    private boolean hotDeployEnabled = false;
    private boolean overWriteUsers = false;
    private boolean overWriteJNDI = false;
    private boolean overWriteJMS = false;
    private boolean overWriteKeystore = false;
    private boolean overWriteTruststore = false;
    private boolean overWriteKerberosSettings = false;
    private boolean overWriteWSEndpointsAliases = false;
    private boolean overWriteJMSTriggers = false;
    private boolean overWriteGroups = false;
    private boolean overWriteAccessProfiles = false;
    private boolean overWriteRule = false;
    /**
     * Starts non-null, so getImportVersion returns a string until setImportVersion is passed null.
     */
    private String importVersion = "";
    /**
     * Null until setReverseDependencyMapping is called; the getter returns the same map reference,
     * so every holder of these options sees the same entries.
     */
    private Map<String, List<String>> reverseDependencyMapping;
    /**
     * This flag used for preserve current asset state before import
     */
    private boolean isPreserveAssetState = false;
    /**
     * The user who initiated the import.
     */
    private String user = null;
    /**
     * There is no separate setter; setUser assigns this together with user.
     */
    private boolean userIsAdministrator = false;

    /**
     * Close the gaps between the assets version.
     */
    private boolean closeVersionGaps = false;
    /**
     * Whether the import is part of a rollback operation.
     */
    private boolean isRollback = false;
    /**
     * Whether the import is part of a promotion operation.
     */
    private boolean isPromotion = false;
    /**
     * Null until setLog is called; the getter returns the same object, so everyone holding these
     * options shares one log instance.
     */
    private ArchiveLog log;

    public boolean isOverWriteApis() {
        // Example: with overWriteAll true and overWriteApis false, this still returns true.
        return isOverWriteAll() || overWriteApis;
    }

    public boolean isOverWriteRule() {
        // Unlike most getters, this ignores overWriteAll, so "*" alone leaves it false; only the
        // "rule" token or setOverWriteRule turns it on.
        return overWriteRule;
    }

    public void setOverWriteRule(boolean overWriteRule) {
        this.overWriteRule = overWriteRule;
    }

    public boolean isOverWritePolicies() {
        return isOverWriteAll() || overWritePolicies;
    }

    public boolean isOverWritePolicyActions() {
        return isOverWriteAll() || overWritePolicyActions;
    }



    public boolean isOverWriteApplications() {
        return isOverWriteAll() || overWriteApplications;
    }

    public boolean isOverWriteAliases() {
        return isOverWriteAll() || overWriteAliases;
    }

    /**
     * Returns overwrite option value for alias. For a promotion operation only the alias overwrite option
     * is considered, otherwise isOverWriteAll() applies as well.
     */
    public boolean isOverWriteAliases(boolean isPromotion) {
        // Example: with the options "*" only, isOverWriteAliases(true) is false while
        // isOverWriteAliases(false) is true; with "aliases", both return true.
        return isPromotion ? overWriteAliases : isOverWriteAliases();
    }

    public boolean isOverWritePlans() {
        return isOverWriteAll() || overWritePlans;
    }

    public boolean isOverWritePackages() {
        return isOverWriteAll() || overWritePackages;
    }

    public boolean isOverWriteSubscriptions() {
        return isOverWriteAll() || overWriteSubscriptions;
    }

    public boolean isOverWriteAdministratorSettings() { return isOverWriteAll() || overWriteAdministratorSettings; }

    public boolean isOverWriteScopeData() {
        return isOverWriteAll() || overWriteScopeData;
    }



    public boolean isOverWritePortalGateway() {
        return isOverWriteAll() || overWritePortalGateway;
    }


    public boolean isOverWriteAssertions() {
        return isOverWriteAll() || overWriteAssertions;
    }

    public boolean isOverWriteApprovalConfigurations() {
        return isOverWriteAll() || overWriteApprovalConfigurations;
    }


    public boolean isOverWriteOutboundProxies() {
        return isOverWriteAll() || overWriteOutboundProxies;
    }


    public boolean isOverWriteUrlAliases() {
        return isOverWriteAll() || overWriteUrlAliases;
    }


    public boolean isOverWriteUsers() {
        return isOverWriteAll() || overWriteUsers;
    }


    public boolean isOverWriteJNDI() {
        return isOverWriteAll() || overWriteJNDI;
    }


    public boolean isOverWriteJMS() {
        return isOverWriteAll() || overWriteJMS;
    }


    public boolean isOverWriteKeystore() {
        return isOverWriteAll() || overWriteKeystore;
    }


    public boolean isOverWriteTruststore() {
        return isOverWriteAll() || overWriteTruststore;
    }


    public boolean isOverWriteKerberosSettings() {
        return isOverWriteAll() || overWriteKerberosSettings;
    }

    public boolean isOverWriteJMSTrigger() {
        return isOverWriteAll() || overWriteJMSTriggers;
    }

    public boolean isOverWriteWSEndpointsAliases() {
        return isOverWriteAll() || overWriteWSEndpointsAliases;
    }



    public boolean isOverWriteGroups() { return isOverWriteAll() || overWriteGroups;}

    public boolean isOverWriteAccessProfiles() { return isOverWriteAll() || overWriteAccessProfiles; }


    public boolean isOverWriteAll() {
        // The other getters call this method instead of reading the field, so they all follow what
        // it returns.
        return overWriteAll;
    }


    /**
     * Splits a comma-separated string and sets the matching flags to true; flags that are already
     * true stay true, so repeated calls add up.
     */
    public void readOverwriteOptions(String overwrite){
        // A null string leaves every flag as it was.
        if(overwrite == null){
            return;
        }
        // Tokens are matched exactly, with no trimming and case-sensitive comparison, so "apis,
        // policies" sets overWriteApis but not overWritePolicies because of the space before
        // "policies".
        List<String> owOptions = Arrays.asList(overwrite.split(","));
        for(String owOption: owOptions){
            // Example: "apis,jms_triggers,foo" sets overWriteApis and overWriteJMSTriggers, while
            // "foo" falls to default and is dropped without error; a duplicate token just sets the
            // same flag again.
            switch (owOption){
                case "apis":
                    overWriteApis = true;
                    break;
                case "policies":
                    overWritePolicies = true;
                    break;
                case "policyactions":
                    overWritePolicyActions = true;
                    break;
                case "applications":
                    overWriteApplications = true;
                    break;
                case "aliases":
                    overWriteAliases = true;
                    break;
                case "plans":
                    overWritePlans = true;
                    break;
                case "packages":
                    overWritePackages = true;
                    break;
                case "subscriptions":
                    overWriteSubscriptions = true;
                    break;
                case "administrator_settings":
                    overWriteAdministratorSettings = true;
                    break;
                case "portal_gateway":
                    overWritePortalGateway = true;
                    break;
                case "assertions":
                    overWriteAssertions = true;
                    break;
                case "approval_configurations":
                    overWriteApprovalConfigurations = true;
                    break;
                case "outbound_proxies":
                    overWriteOutboundProxies = true;
                    break;
                case "url_aliases":
                    overWriteUrlAliases = true;
                    break;
                case "keystores":
                    overWriteKeystore = true;
                    break;
                case "truststores":
                    overWriteTruststore = true;
                    break;
                case "jndi":
                    overWriteJNDI = true;
                    break;
                case "jms":
                    overWriteJMS = true;
                    break;
                case "jms_triggers":
                    overWriteJMSTriggers = true;
                    break;
                case "web_services":
                    overWriteWSEndpointsAliases = true;
                    break;
                case "users":
                    overWriteUsers = true;
                    break;
                case "groups":
                    overWriteGroups = true;
                    break;
                case "access_profiles":
                    overWriteAccessProfiles = true;
                    break;
                case "kerberos_settings":
                    overWriteKerberosSettings = true;
                    break;
                case "rule":
                    overWriteRule = true;
                    break;
                case "*":
                    // Only overWriteAll is set here and the per-type fields stay false, but every
                    // getter that consults isOverWriteAll then reports true.
                    overWriteAll = true;
                    break;
                default:
                    // unknown override value. Ignored.
                    break;
            }
        }
    }

    public boolean isPreserveAssetState() {
        return isPreserveAssetState;
    }

    public void setPreserveAssetState(boolean preserveAssetState) {
        isPreserveAssetState = preserveAssetState;
    }

    /**
     * Sets the user details for who is initiate this Import operation
     */
    public void setUser(String user, boolean userIsAdministrator) {
        // Both values are replaced in one call and cannot be set apart.
        this.user = user;
        this.userIsAdministrator = userIsAdministrator;
    }

    public boolean isRollback() {
        return isRollback;
    }

    public void setRollback(boolean rollback) {
        isRollback = rollback;
    }

    public boolean isPromotion() {
        return isPromotion;
    }

    public void setPromotion(boolean promotion) {
        isPromotion = promotion;
    }

    public boolean isImportUserAdministrator() {
        // False until setUser passes true.
        return userIsAdministrator;
    }

    public String getImportUser() {
        // Null until setUser is called.
        return user;
    }

    public void setCloseVersionGaps(boolean closeVersionGaps) {
        this.closeVersionGaps = closeVersionGaps;
    }

    public boolean isCloseVersionGaps() {
        return closeVersionGaps;
    }

    public ArchiveLog getLog() {
        return log;
    }

    public void setLog(ArchiveLog log) {
        this.log = log;
    }

    public boolean isHotDeployEnabled() {
        return this.hotDeployEnabled;
    }

    public void setHotDeployEnabled(boolean hotDeployEnabled) {
        this.hotDeployEnabled = hotDeployEnabled;
    }

    public String getImportVersion() {
        return importVersion;
    }

    public void setImportVersion(String importVersion) {
        this.importVersion = importVersion;
    }

    public Map<String, List<String>> getReverseDependencyMapping() {
        return reverseDependencyMapping;
    }

    public void setReverseDependencyMapping(Map<String, List<String>> reverseDependencyMapping) {
        this.reverseDependencyMapping = reverseDependencyMapping;
    }
}
