/*
 * Holds the settings for one archive import: a flag per asset type, a catch-all flag, and side
 * settings such as user, version, rollback, promotion and log. setOverwriteOptions parses a
 * comma-separated list into the flags, then fills assetOverwriteOptionsMap, keyed by asset type
 * name, from the getters; most getters return true whenever the catch-all flag is on. The map is a
 * snapshot taken at that call, so setPromotion must come before setOverwriteOptions for the
 * "Alias" entry to reflect it. Flags changed later, for example through setOverWriteRule, reach
 * the map only if setOverwriteOptions runs again.
 */
package com.zallador.apigateway.archiveimport.acdl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportOptions {

	/**
	 * The per-type flags start false, and setOverwriteOptions only ever sets them to true; they
	 * are read through getters that also consult overWriteAll.
	 */
	private boolean overWriteApis = false;
	private boolean overWritePolicies = false;
	private boolean overWritePolicyActions = false;
	private boolean overWriteApplications = false;
	private boolean overWriteRegisteredApplications = false;
	private boolean overWriteAliases = false;
	private boolean overWritePlans = false;
	private boolean overWritePackages = false;
	private boolean overWriteSubscriptions = false;
	private boolean overWriteAdministratorSettings = false;
	/**
	 * No token in setOverwriteOptions sets this flag, so isOverWriteScopeData returns true only
	 * when overWriteAll is set.
	 */
	private boolean overWriteScopeData = false;
	private boolean overWritePortalGateway = false;
	private boolean overWriteAssertions = false;
	private boolean overWriteApprovalConfigurations = false;
	private boolean overWriteOutboundProxies = false;
	private boolean overWriteUrlAliases = false;
	/**
	 * Set by the "*" token; it makes most getters return true whatever their own flag holds, but
	 * isOverWriteRule and isOverWriteUsersWithSameLoginId ignore it.
	 */
	private boolean overWriteAll = false;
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
	private boolean overWriteGatewayScopes = false;
	/**
	 * Starts true, unlike the other flags, and is changed only by its setter, never by the
	 * overwrite string or overWriteAll.
	 */
	private boolean overWriteUsersWithSameLoginId = true;
	private String importVersion = "";
	/**
	 * Stays null until setReverseDependencyMapping is called.
	 */
	private Map<String, List<String>> reverseDependencyMapping;
	/**
	 * Starts empty and is filled only when setOverwriteOptions runs, so a lookup made before that
	 * returns null rather than false.
	 */
	private Map<String, Boolean> assetOverwriteOptionsMap = new HashMap<>();
	private boolean overwriteAssetState = false;
	/**
	 * Stays null until setUser is called; it is read back through getImportUser.
	 */
	private String user = null;
	private boolean closeVersionGaps = false;
	private boolean isRollback = false;
	private boolean isPromotion = false;
	private ArchiveLog log;

	public boolean isOverWriteApis() {
		// The catch-all wins: with the overwrite string "*", overWriteApis stays false but this
		// still returns true.
		return isOverWriteAll() ? true : overWriteApis;
	}

	/**
	 * @return the overWrite plugin rule
	 */
	public boolean isOverWriteRule() {
		// Unlike most getters this ignores overWriteAll, so "*" does not turn it on; only the
		// "rule" token or setOverWriteRule does.
		return overWriteRule;
	}

	/**
	 * @param overWriteRule the overWrite plugin rule to set
	 */
	public void setOverWriteRule(boolean overWriteRule) {
		// The "Rule" entry in assetOverwriteOptionsMap is not refreshed here; it changes only when
		// setOverwriteOptions runs again.
		this.overWriteRule = overWriteRule;
	}

	public boolean isOverWriteGatewayScopes() {
		return isOverWriteAll() ? true : overWriteGatewayScopes;
	}

	public boolean isOverWritePolicies() {
		return isOverWriteAll() ? true : overWritePolicies;
	}

	public boolean isOverWritePolicyActions() {
		return isOverWriteAll() ? true : overWritePolicyActions;
	}

	public boolean isOverWriteApplications() {
		return isOverWriteAll() ? true : overWriteApplications;
	}

	public boolean isOverWriteRegisteredApplications() {
		return isOverWriteAll() ? true : overWriteRegisteredApplications;
	}

	public boolean isOverWriteAliases() {
		return isOverWriteAll() ? true : overWriteAliases;
	}
	
	public boolean isOverWriteAliases(boolean isPromotion) {
		// During a promotion the catch-all is skipped and only the alias flag counts: with "*" and
		// isPromotion true this returns false unless "aliases" was also given. Otherwise it
		// behaves like the no-argument form.
		return isPromotion ? overWriteAliases : isOverWriteAliases();
	}

	public boolean isOverWritePlans() {
		return isOverWriteAll() ? true : overWritePlans;
	}

	public boolean isOverWritePackages() {
		return isOverWriteAll() ? true : overWritePackages;
	}

	public boolean isOverWriteSubscriptions() {
		return isOverWriteAll() ? true : overWriteSubscriptions;
	}

	public boolean isOverWriteAdministratorSettings() {
		return isOverWriteAll() ? true : overWriteAdministratorSettings;
	}

	public boolean isOverWriteScopeData() {
		return isOverWriteAll() ? true : overWriteScopeData;
	}

	public boolean isOverWritePortalGateway() {
		return isOverWriteAll() ? true : overWritePortalGateway;
	}

	public boolean isOverWriteAssertions() {
		return isOverWriteAll() ? true : overWriteAssertions;
	}

	public boolean isOverWriteApprovalConfigurations() {
		return isOverWriteAll() ? true : overWriteApprovalConfigurations;
	}

	public boolean isOverWriteOutboundProxies() {
		return isOverWriteAll() ? true : overWriteOutboundProxies;
	}

	public boolean isOverWriteUrlAliases() {
		return isOverWriteAll() ? true : overWriteUrlAliases;
	}

	public boolean isOverWriteUsers() {
		return isOverWriteAll() ? true : overWriteUsers;
	}

	public boolean isOverWriteJNDI() {
		return isOverWriteAll() ? true : overWriteJNDI;
	}

	public boolean isOverWriteJMS() {
		return isOverWriteAll() ? true : overWriteJMS;
	}

	public boolean isOverWriteKeystore() {
		return isOverWriteAll() ? true : overWriteKeystore;
	}

	public boolean isOverWriteTruststore() {
		return isOverWriteAll() ? true : overWriteTruststore;
	}

	public boolean isOverWriteKerberosSettings() {
		return isOverWriteAll() ? true : overWriteKerberosSettings;
	}

	public boolean isOverWriteJMSTrigger() {
		// Reads overWriteJMSTriggers, which the "jms_triggers" token sets.
		return isOverWriteAll() ? true : overWriteJMSTriggers;
	}

	public boolean isOverWriteWSEndpointsAliases() {
		return isOverWriteAll() ? true : overWriteWSEndpointsAliases;
	}

	public boolean isOverWriteGroups() {
		return isOverWriteAll() ? true : overWriteGroups;
	}

	public boolean isOverWriteAccessProfiles() {
		return isOverWriteAll() ? true : overWriteAccessProfiles;
	}

	public boolean isOverWriteAll() {
		// Returns the bare flag; most other getters build on it.
		return overWriteAll;
	}

	public boolean isOverWriteUsersWithSameLoginId() {
		return overWriteUsersWithSameLoginId;
	}

	public void setOverwriteOptions(String overwrite) {
		// With no string, no flag changes and the map is filled from the current flags, which are
		// all false unless set earlier.
		if (overwrite == null) {
			populateOverwriteOptionMap();
			return;
		}
		else {
			// Tokens must match exactly and case-sensitively, with no trimming, so " apis" with a
			// leading space, unknown words and empty tokens such as the one in "apis,,plans" are
			// ignored without error. Calls add up, because no flag is ever reset.
			String[] owOptions = overwrite.split(",");
			for(String owOption : owOptions) {
				switch (owOption) {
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
					case "registered_applications":
						overWriteRegisteredApplications = true;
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
					case "gatewayScopes":
						overWriteGatewayScopes = true;
						break;
					case "*":
						// Only the catch-all field changes; the individual fields stay false and
						// the getters combine them with this one.
						overWriteAll = true;
						break;
				}
			}
			// The map is filled after all tokens are read, so "*" anywhere in the list still
			// affects every entry. For example, "apis,plans" yields "API", "Plan" and "File" as
			// true and all other entries false.
			populateOverwriteOptionMap();
		}
	}

	/**
	 * Each put replaces the earlier value, so calling this again refreshes every key. Several keys
	 * share one flag: "Strategy" follows applications, "AccessControlList" follows access
	 * profiles, "ProxyBypass" follows outbound proxies and "File" follows APIs.
	 */
	private void populateOverwriteOptionMap() {
		assetOverwriteOptionsMap.put("Application", isOverWriteApplications());
		// Uses isPromotion as it stands at this moment; a later setPromotion does not change this
		// entry.
		assetOverwriteOptionsMap.put("Alias", isOverWriteAliases(isPromotion));
		assetOverwriteOptionsMap.put("PolicyAction", isOverWritePolicyActions());
		assetOverwriteOptionsMap.put("Policy", isOverWritePolicies());
		assetOverwriteOptionsMap.put("API", isOverWriteApis());
		assetOverwriteOptionsMap.put("Plan", isOverWritePlans());
		assetOverwriteOptionsMap.put("Package", isOverWritePackages());
		assetOverwriteOptionsMap.put("Subscription", isOverWriteSubscriptions());
		assetOverwriteOptionsMap.put("PortalGateway", isOverWritePortalGateway());
		assetOverwriteOptionsMap.put("AdministratorSetting", isOverWriteAdministratorSettings());
		assetOverwriteOptionsMap.put("ScopeData", isOverWriteScopeData());
		assetOverwriteOptionsMap.put("Assertion", isOverWriteAssertions());
		// Always false, even with "*", since no flag or getter feeds it.
		assetOverwriteOptionsMap.put("PassmanData", false);
		assetOverwriteOptionsMap.put("Strategy", isOverWriteApplications());
		assetOverwriteOptionsMap.put("GatewayScope", isOverWriteGatewayScopes());
		assetOverwriteOptionsMap.put("ApprovalConfiguration", isOverWriteApprovalConfigurations());
		assetOverwriteOptionsMap.put("OutboundProxy", isOverWriteOutboundProxies());
		assetOverwriteOptionsMap.put("UrlAlias", isOverWriteUrlAliases());
		assetOverwriteOptionsMap.put("User", isOverWriteUsers());
		assetOverwriteOptionsMap.put("Group", isOverWriteGroups());
		assetOverwriteOptionsMap.put("AccessProfile", isOverWriteAccessProfiles());
		assetOverwriteOptionsMap.put("JndiProviderAlias", isOverWriteJNDI());
		assetOverwriteOptionsMap.put("JmsConnectionAlias", isOverWriteJMS());
		assetOverwriteOptionsMap.put("JmsTrigger", isOverWriteJMSTrigger());
		assetOverwriteOptionsMap.put("WebServiceEndpointAlias", isOverWriteWSEndpointsAliases());
		assetOverwriteOptionsMap.put("Keystore", isOverWriteKeystore());
		assetOverwriteOptionsMap.put("Truststore", isOverWriteTruststore());
		assetOverwriteOptionsMap.put("KerberosSettings", isOverWriteKerberosSettings());
		assetOverwriteOptionsMap.put("AccessControlList", isOverWriteAccessProfiles());
		assetOverwriteOptionsMap.put("Rule", isOverWriteRule());
		assetOverwriteOptionsMap.put("RegisteredApplication", isOverWriteRegisteredApplications());
		assetOverwriteOptionsMap.put("ProxyBypass", isOverWriteOutboundProxies());
		assetOverwriteOptionsMap.put("File", isOverWriteApis());
	}

	public boolean isOverwriteAssetState() {
		// Kept apart from the per-type flags: it is not in the map and overWriteAll does not
		// affect it.
		return overwriteAssetState;
	}

	public void setOverwriteAssetState(boolean overwriteAssetState) {
		this.overwriteAssetState = overwriteAssetState;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the isRollback
	 */
	public boolean isRollback() {
		return isRollback;
	}

	/**
	 * @param isRollback the isRollback to set
	 */
	public void setRollback(boolean isRollback) {
		this.isRollback = isRollback;
	}

	/**
	 * @return the isPromotion
	 */
	public boolean isPromotion() {
		return isPromotion;
	}

	/**
	 * @param isPromotion the isPromotion to set
	 */
	public void setPromotion(boolean isPromotion) {
		this.isPromotion = isPromotion;
	}

	
	
	public String getImportUser() {
		// Returns the value passed to setUser, which is null by default.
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
		return hotDeployEnabled;
	}

	public void setHotDeployEnabled(boolean enableHotDeploy) {
		this.hotDeployEnabled = enableHotDeploy;
	}

	public String getImportVersion() {
		// Returns an empty string unless setImportVersion was called.
		return importVersion;
	}

	public void setImportVersion(String importVersion) {
		this.importVersion = importVersion;
	}

	public Map<String, List<String>> getReverseDependencyMapping() {
		// Returns null if setReverseDependencyMapping was never called.
		return reverseDependencyMapping;
	}

	public void setReverseDependencyMapping(Map<String, List<String>> reverseDependencyMapping) {
		this.reverseDependencyMapping = reverseDependencyMapping;
	}

	public Map<String, Boolean> getAssetOverwriteOptionsMap() {
		// Returns the field itself, so a caller's changes to the map change this object's options.
		return assetOverwriteOptionsMap;
	}

	public void setAssetOverwriteOptionsMap(Map<String, Boolean> assetOverwriteOptionsMap) {
		// setOverwriteOptions later writes into the map given here; a null map makes that next
		// fill throw NullPointerException.
		this.assetOverwriteOptionsMap = assetOverwriteOptionsMap;
	}

	public void setOverWriteUserWithSameLoginId(boolean overWriteUsersWithSameLoginId) {
		this.overWriteUsersWithSameLoginId = overWriteUsersWithSameLoginId;
	}

}
