/*
 * Runs a startup pass that reads stored gateway configurations through the ConfigurationManager,
 * reshapes or migrates some of them, saves the results back, and pushes values into Integration
 * Server components looked up as beans from BeanConfigUtil. initialize() runs the pass under a
 * temporary privileged user and calls each update step in a fixed sequence, with
 * configMgr.readConfigs() between the callback step and the common logging step. Most steps catch
 * and log their own exceptions, so one failing step does not stop the next. The email, audit log,
 * JWT and callback steps let exceptions reach initialize(), which then skips every later step.
 * Plain passwords are moved into the PassmanStore and replaced by an asterisk mask in the saved
 * configuration, and the whitelisted-IP conversion records a per-tenant marker document in
 * Elasticsearch so that it stops running once one pass has completed.
 */
package com.zallador.apigateway.is.init.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.administration.APICallbackSettings;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.configuration.Settings;
import com.zallador.apigateway.api.model.jwt.ThirdPartyJWTConfiguration;
import com.zallador.apigateway.api.model.ldap.LDAPConfiguration;
import com.zallador.apigateway.api.model.ldap.LDAPDirectory;
import com.zallador.apigateway.api.model.sso.SSOConfiguration;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.config.ConfigurationLoadingManager;
import com.zallador.apigateway.config.models.APIGatewayConfig;
import com.zallador.apigateway.config.models.Cluster;
import com.zallador.apigateway.config.models.Ignite;
import com.zallador.apigateway.core.administration.ISCommonLoggingManager;
import com.zallador.apigateway.core.datastore.ElasticSearchUtils;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.persistence.handlers.base.CacheAccessor;
import com.zallador.apigateway.core.sso.SSOMetadataGenerator;
import com.zallador.apigateway.core.umc.ISLDAPManager;
import com.zallador.apigateway.core.umc.ISPasswordManager;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.is.managers.ISAuditlogManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.pg.common.ISMTPManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Strings;
import com.wm.app.b2b.server.InvokeState;
import com.wm.util.Config;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The constructor supplies the ConfigurationManager that every step reads from and saves to. The
 * Elasticsearch client and tenant provider are field-injected by Spring, and only the
 * whitelisted-IP marker methods use them.
 */
@SuppressWarnings("unchecked")
public class ConfigurationInitializer implements Initializer {
	/**
	 * The logger.
	 */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ConfigurationInitializer.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	/**
	 * The configMgr.
	 */
	private ConfigurationManager configMgr;

	/**
	 * The Constant GATEWAY_INDEX.
	 */
	private static final String GATEWAY_INDEX = "gateway_{0}";

	/**
	 * The ElasticsearchClient.
	 */
	@Autowired
	private ElasticsearchClient elasticsearchClient;

	/**
	 * The TenantInfoProvider.
	 */
	@Autowired
	private TenantInfoProvider tenantInfoProvider;

	/**
	 * Instantiates a new ConfigurationInitializer
	 *
	 */
	public ConfigurationInitializer(ConfigurationManager configMgr) {
		// The manager is stored as given and is not null-checked, so every step depends on it.
		this.configMgr = configMgr;
	}

	/**
	 * Initialize.
	 */
	@Override
	public void initialize() {
		// One try covers the whole sequence. An exception that escapes a step ends the pass and is
		// logged once under key "0003.0061", and the steps after it do not run.
		try {
			// The privileged user is set as the current invoke user before any step runs, so every
			// later Integration Server call made by the steps runs under it.
			InvokeState.setCurrentUser(UMCUtil.createTemporaryPrevilegedUser("Administrator"));
			// This step and the next three have no try of their own, so a failure in any of them
			// stops the rest of the pass.
			updateISEmailConfiguration();
			updateAPIGatewayTransactionLoggerConfiguration();
			updateThirdpartyJWTConfiguration();
			updateCallbackSettings();
			// The four steps above run before this call and every step below runs after it. Moving
			// a step across this call changes whether it sees the manager's state before or after
			// readConfigs().
			configMgr.readConfigs();
			updateCommonLogConfiguration();
			updateAnalyticsDataStoreConfiguration();
			updatePwdAndAccExpirySettings();
			updateLDAPConfigurationSettings();
			// Runs before updateSettings, which copies preferredSettings into savedSettings when
			// savedSettings is missing.
			removeUnusedExtendedProperties();
			updateWhitelistedIPsFormat();
			updateCacheConfiguration();
			updateSettings();
			updateSSOConfig();
			updateClusterConfig();
		} catch (final Exception e) {
			// Logs under the same key as several individual steps, so the log entry alone does not
			// show which step failed.
			LOG_RES.logger().error("0003.0061", e);
		}

	}

	private void updateSSOConfig() {
		// Converts the "samlsso" properties to SSOConfiguration only to check the IDP metadata
		// content. A missing config, missing or empty properties, a null conversion, or blank
		// metadata each ends the step with a debug message and makes no change.
		try {
			Configuration ssoConfig = configMgr.getConfiguration("samlsso");

			if (null == ssoConfig) {
				LOG_RES.logger().debugString("ssoConfig is null");
				return;
			}

			Map<String, Object> ssoProperties = ssoConfig.getProperties();

			if (null == ssoProperties || ssoProperties.isEmpty()) {
				LOG_RES.logger().debugString("ssoConfig is null");
				return;
			}

			ObjectMapper objectMapper = new ObjectMapper();
			SSOConfiguration ssoConfiguration = objectMapper.convertValue(ssoProperties, SSOConfiguration.class);

			if (null == ssoConfiguration) {
				LOG_RES.logger().debugString("ssoConfiguration is null");
				return;
			}

			if (CollectionUtils.isBlank(ssoConfiguration.getIdpMetadataContent())) {
				LOG_RES.logger().debugString("IDP Metadtata content is null or empty");
				return;
			}

			// saveIDPMetadata receives the raw property map, not the converted object, and its
			// boolean result is only logged.
			SSOMetadataGenerator ssoMetadataGenerator = (SSOMetadataGenerator) BeanConfigUtil.getInstance()
					.getBean("SSOMetadataGenerator");
			boolean status = ssoMetadataGenerator.saveIDPMetadata(ssoProperties);
			LOG_RES.logger().infoString("IDP Metadtata content is updated status : " + status);

		} catch (Exception e) {
			// The message is logged at error level and the stack trace at debug level, and startup
			// continues.
			LOG_RES.logger().errorString("Error while updating the SSO config." + e.getMessage());
			LOG_RES.logger().debugStackTrace(e.getMessage(), e);

		}
	}

	private void updateSettings() {
		// Makes sure the "settings" configuration holds a savedSettings entry, and on later starts
		// applies the watt keys stored in it.
		try {
			LOG_RES.logger().debugString("Going to update saved settings");
			Configuration settingsConfiguration = configMgr.getConfiguration("settings");

			if (null == settingsConfiguration) {
				LOG_RES.logger().debugString("settingsConfiguration is null");
				return;
			}

			Map<String, Object> settingsProperties = settingsConfiguration.getProperties();
			if (null == settingsProperties || settingsProperties.isEmpty()) {
				LOG_RES.logger().debugString("settingsProperties is null or empty");
				return;
			}

			// First case: savedSettings is added on a copied map from preferredSettings and saved.
			// For example, {preferredSettings: P} becomes {preferredSettings: P, savedSettings:
			// P}. If preferredSettings is absent, the new key holds null.
			if (!settingsProperties.containsKey("savedSettings")) {
				LOG_RES.logger().infoString("Updating the savedSettings");
				Map<String, Object> newSettingsProperties = new HashMap<>(settingsProperties);
				newSettingsProperties.put("savedSettings", settingsProperties.get("preferredSettings"));
				// The rebuilt configuration carries only the properties and the config id. No
				// internal ports or user name are copied here.
				Configuration.Builder configBuilder = new Configuration.Builder();
				Configuration updatedConfiguration = configBuilder.withProperties(newSettingsProperties)
						.withConfigId("settings").build();
				configMgr.save(updatedConfiguration);

				/* Without savedSettings, only enable partial matching of URL aliases */
				Config.setProperty("watt.server.url.alias.partialMatching", "true");
			} else {
				/* On startup always sync wm custom properties from savedSettings if available */
				LOG_RES.logger().debugString(
						"savedSettings object already available so just sync watt properties to integration server");
				// Reads "settings" again from the manager rather than reusing the map checked
				// above. A null savedSettings converts to null, and then no watt keys are applied.
				settingsProperties = configMgr.getConfiguration("settings").getProperties();
				Object savedSettings = settingsProperties.get("savedSettings");
				ObjectMapper objectMapper = new ObjectMapper();
				Settings settings = objectMapper.convertValue(savedSettings, Settings.class);
				if (settings != null) {
					CommonUtils.setWattSettings(settings.getWattKeys());
				}

				// Partial matching of URL aliases is set to "true" in both branches, whatever
				// savedSettings contains.
				Config.setProperty("watt.server.url.alias.partialMatching", "true");
			}
		} catch (Exception e) {
			LOG_RES.logger().errorString("Error while updating the settings. Exception message " + e.getMessage());
			LOG_RES.logger().debugStackTrace(e.getMessage(), e);
		}
	}
	
	/**
	 * Fix the cache config of the access profile and alias caches and fill those caches
	 */
	private void updateCacheConfiguration() {
		// Walks the "gatewayCacheConfigList" entries. For the entries named after the
		// access-profile and alias base caches, it turns autoScale off, sets cacheSizeInPercent to
		// 100, and preloads the cache with every stored entity of that type.
		try {
			Configuration configuration = configMgr.getConfiguration("cache");
			String accessProfilesCacheBaseName = GatewayEntityType.ACCESS_PROFILES.getCacheBaseName();
			String aliasCacheName = GatewayEntityType.ALIAS.getCacheBaseName();
	
			// The list and its maps are the objects held in the configuration's properties, so the
			// put calls below change them in place. The list is then written into a copied
			// property map before saving.
			ArrayList<LinkedHashMap> cacheConfigList = (ArrayList<LinkedHashMap>) configuration.getProperties().get("gatewayCacheConfigList");
			Iterator<LinkedHashMap> iterator = cacheConfigList.iterator();
			boolean isAccessProfileCacheConfigFound = false;
			boolean isAliasCacheConfigFound = false;
			IPersistenceHandlerFactory persistenceHandlerFactory = (IPersistenceHandlerFactory)BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
			
			while (iterator.hasNext()) {
				LinkedHashMap map = iterator.next();
				// Each entry is read with a String "cacheName". The comparison uses equals, so
				// names must match exactly, including case.
				String cacheName = (String) map.get("cacheName");
				if (cacheName.equals(accessProfilesCacheBaseName)) {
					map.put("autoScale", false);
					map.put("cacheSizeInPercent", 100);
					isAccessProfileCacheConfigFound = true;
					// populate the access profile cache with the stored access profiles
					IGatewayRepository<AccessProfile> repository = persistenceHandlerFactory.getRepository(GatewayEntityType.ACCESS_PROFILES);
					List<AccessProfile> allAccessProfiles = repository.findAll();
					
					for(AccessProfile accessProfile : allAccessProfiles) {
						// Each stored entity is written into its cache keyed by its id, one write
						// per entity.
						CacheAccessor.CacheVoidOperation<String, AccessProfile> op = cache -> cache.write(accessProfile.getId(), accessProfile);
						op.perform(GatewayEntityType.ACCESS_PROFILES, 3);
					}
				} 
				else if (cacheName.equals(aliasCacheName)) {
					map.put("autoScale", false);
					map.put("cacheSizeInPercent", 100);
					isAliasCacheConfigFound = true;
					
					// Similar to access profile populating cache
					IGatewayRepository<Alias> repository = persistenceHandlerFactory.getRepository(GatewayEntityType.ALIAS);
					List<Alias> allAliases = repository.findAll();
					
					for(Alias alias : allAliases) {
						CacheAccessor.CacheVoidOperation<String, Alias> op = cache -> cache.write(alias.getId(), alias);
						op.perform(GatewayEntityType.ALIAS, 3);
					}
				}
				
				// The scan stops once both entries have been found. For example, in [alias,
				// accessProfiles, other] the third entry is never visited.
				if(isAccessProfileCacheConfigFound && isAliasCacheConfigFound) {
					break;
				}
			}
			
			// A missing entry is only logged. The configuration is still saved with whatever
			// changes were made.
			if(!isAccessProfileCacheConfigFound) {
				LOG_RES.logger().errorString("Could not find cache config for AccessProfile cache type!");
			}
			
			if(!isAliasCacheConfigFound) {
				LOG_RES.logger().errorString("Could not find cache config for ALIAS cache type!");
			}
			

			// The copy keeps the config id but not the internal ports or user name.
			Map<String, Object> updatedProperties = new HashMap<>(configuration.getProperties());
			updatedProperties.put("gatewayCacheConfigList", cacheConfigList);

			Configuration.Builder configBuilder = new Configuration.Builder();
			Configuration updatedConfiguration = configBuilder.withProperties(updatedProperties)
					.withConfigId(configuration.getConfigId()).build();
			configMgr.save(updatedConfiguration);
			LOG_RES.logger().infoString("Modified cache config percentage for " + accessProfilesCacheBaseName + " to 100%");
		} catch (Exception e) {
			// Any exception is logged with its string form, and startup continues.
			LOG_RES.logger().errorString("Error occurred while validating cache config percentage for default cache types! Exception: " + e);
		}
	}
	
	private void removeUnusedExtendedProperties() {
		// Removes "enableApplicationLogs" and "pg_Active_OpenID_Provider" from the "extended"
		// configuration. It also removes "pg_Active_OpenID_Provider" from the extendedKeys of
		// savedSettings and preferredSettings inside "settings".
		try {
			Configuration extendedConfig = configMgr.getConfiguration("extended");
			// Saves only when at least one of the two keys is present. Removing an absent key does
			// nothing, so one copy handles either key or both.
			if (extendedConfig.getProperties().containsKey("enableApplicationLogs")
					|| extendedConfig.getProperties().containsKey("pg_Active_OpenID_Provider")) {
				Map<String, Object> updatedProperties = new HashMap<>(extendedConfig.getProperties());
				updatedProperties.remove("enableApplicationLogs");
				updatedProperties.remove("pg_Active_OpenID_Provider");

				Configuration.Builder configBuilder = new Configuration.Builder();
				Configuration updatedConfiguration = configBuilder.withProperties(updatedProperties)
						.withConfigId(extendedConfig.getConfigId()).withInternalPorts(extendedConfig.getInternalPorts())
						.withUserName(extendedConfig.getUserName()).build();
				configMgr.save(updatedConfiguration);
			}

			Configuration settings = configMgr.getConfiguration("settings");
			// A missing or empty "settings" configuration ends the step after the extended
			// cleanup.
			if (null == settings) {
				return;
			}

			Map<String, Object> properties = settings.getProperties();
			if (null == properties || properties.isEmpty()) {
				return;
			}

			Map<String, Object> updateProperties = new HashMap<>(properties);
			// removeUnUsedSettings returns null when nothing changes. Only changed entries are
			// replaced, and the save runs only if at least one entry changed.
			Settings updatedSavedSettings = removeUnUsedSettings(properties.get("savedSettings"));
			if (updatedSavedSettings != null) {
				updateProperties.put("savedSettings", updatedSavedSettings);
			}

			Settings updatePreferredSettings = removeUnUsedSettings((properties.get("preferredSettings")));
			if (updatePreferredSettings != null) {
				updateProperties.put("preferredSettings", updatePreferredSettings);
			}

			if (updatedSavedSettings != null || updatePreferredSettings != null) {
				Configuration.Builder configBuilder = new Configuration.Builder();
				Configuration updatedConfig = configBuilder.withProperties(updateProperties)
						.withConfigId(settings.getConfigId()).withInternalPorts(settings.getInternalPorts())
						.withUserName(settings.getUserName()).build();
				configMgr.save(updatedConfig);
			}
		} catch (final Exception e) {
			LOG_RES.logger().error("0003.0061", e);
		}
	}

	private Settings removeUnUsedSettings(Object settingsObject) {
		// Returns a rebuilt Settings only when extendedKeys contains "pg_Active_OpenID_Provider".
		// It returns null for null input or when there is nothing to remove.
		if (settingsObject == null) {
			return null;
		}
		Settings settings = new ObjectMapper().convertValue(settingsObject, Settings.class);
		if (settings != null && settings.getExtendedKeys() != null
				&& settings.getExtendedKeys().containsKey("pg_Active_OpenID_Provider")) {
			// Example: extendedKeys {pg_Active_OpenID_Provider: "a", k: "v"} with wattKeys W
			// yields extendedKeys {k: "v"} and the same W. The rebuilt object is built from the
			// extended keys and watt keys alone.
			Map<String, String> extendedKeysInSetting = new HashMap<>(settings.getExtendedKeys());
			extendedKeysInSetting.remove("pg_Active_OpenID_Provider");

			Settings.Builder settingsBuilder = new Settings.Builder();
			Settings updatedPreferredSettings = settingsBuilder.withExtendedKeys(extendedKeysInSetting)
					.withWattKeys(settings.getWattKeys()).build();
			return updatedPreferredSettings;
		}
		return null;
	}

	/**
	 * Update LDAP Configuration Settings in Integration Server
	 */
	private void updateLDAPConfigurationSettings() {
		try {
			// Pushes the stored LDAP directories to ISLDAPManager after moving any plain directory
			// passwords into the PassmanStore.
			Configuration ldapConfig = configMgr.getConfiguration("ldapConfig");
			// The bean is fetched before the emptiness check, so the lookup runs even when nothing
			// is configured.
			ISLDAPManager isldapManager = (ISLDAPManager) BeanConfigUtil.getInstance().getBean("ISLDAPManager");
			if (ldapConfig == null || ldapConfig.getProperties() == null || ldapConfig.getProperties().isEmpty()) {
				return;
			}
			final ObjectMapper objectMapper = new ObjectMapper();
			// The directory list lives under a nested "ldapConfig" property inside the
			// "ldapConfig" configuration.
			LDAPConfiguration ldapConfiguration = objectMapper.convertValue(ldapConfig.getProperties().get("ldapConfig"),
					LDAPConfiguration.class);
			boolean configUpdated = false;
			for (LDAPDirectory ldapDirectory : ldapConfiguration.getLdapDirectoryList()) {
				// A password counts as plain when it is non-empty and not the asterisk mask. It is
				// stored under "LDAP_DIRECTORY_PASSWORD_HANDLE" joined directly to the principal;
				// for example, principal "cn=admin" gives handle
				// "LDAP_DIRECTORY_PASSWORD_HANDLEcn=admin". The password is then replaced by the
				// mask.
				if (StringUtils.isNotEmpty(ldapDirectory.getPassword())
						&& !"********************************".equals(ldapDirectory.getPassword())) {
					PassmanStore.PassmanStoreWriter passmanStoreWriter = new PassmanStore.PassmanStoreWriter();
					passmanStoreWriter.storeSecret(ldapDirectory.getPassword(),
							"LDAP_DIRECTORY_PASSWORD_HANDLE" + ldapDirectory.getPrincipal());
					ldapDirectory.setPassword("********************************");
					configUpdated = true;
				}
			}
			// Saves only when some password was moved, so an already masked configuration is not
			// rewritten on each start.
			if (configUpdated) {
				Map<String, Object> updatedProperties = new HashMap<>(ldapConfig.getProperties());
				updatedProperties.put("ldapConfig", ldapConfiguration);

				Configuration.Builder configBuilder = new Configuration.Builder();
				Configuration updatedConfiguration = configBuilder.withProperties(updatedProperties)
						.withConfigId(ldapConfig.getConfigId()).withInternalPorts(ldapConfig.getInternalPorts())
						.withUserName(ldapConfig.getUserName()).build();
				configMgr.save(updatedConfiguration);
			}
			// ISLDAPManager always receives the configuration, with the mask in place of any
			// password that was plain.
			isldapManager.updateLDAPConfiguration(ldapConfiguration);
		} catch (final Exception e) {
			LOG_RES.logger().error("0003.0061", e);
		}
	}

	/**
	 * Update Integration Server for Password and Account Expiry Settings
	 */
	private void updatePwdAndAccExpirySettings() {
		try {
			// Password expiry sanitizing runs first, before any of the three stored settings is
			// applied.
			CoreUtils.sanitizePasswordExpirySetting();

			Configuration pwdRestrictionConfig = configMgr.getConfiguration("passwordRestrictions");
			ISPasswordManager isPasswordManager = (ISPasswordManager) BeanConfigUtil.getInstance()
					.getBean("ISPasswordManager");
			// Each of the three configurations is applied independently. A missing or empty one is
			// skipped without affecting the others.
			if (pwdRestrictionConfig != null && pwdRestrictionConfig.getProperties() != null
					&& !pwdRestrictionConfig.getProperties().isEmpty()) {
				isPasswordManager.setPasswordRestrictions(pwdRestrictionConfig.getProperties());
			}

			Configuration pwdExpiryConfig = configMgr.getConfiguration("passwordExpiry");
			// Expiry settings are applied only when "expirationInterval" is present and non-empty.
			// The value is read as a String.
			if (pwdExpiryConfig != null && pwdExpiryConfig.getProperties() != null
					&& !pwdExpiryConfig.getProperties().isEmpty()
					&& pwdExpiryConfig.getProperties().get("expirationInterval") != null
					&& StringUtils.isNotEmpty((String) pwdExpiryConfig.getProperties().get("expirationInterval"))) {
				isPasswordManager.setPasswordExpirySettings(pwdExpiryConfig.getProperties());
			}

			Configuration accountLockConfig = configMgr.getConfiguration("accountLockSettings");
			// Account lock settings follow the same rule, keyed on "maximumLoginAttempts".
			if (accountLockConfig != null && accountLockConfig.getProperties() != null
					&& !accountLockConfig.getProperties().isEmpty()
					&& accountLockConfig.getProperties().get("maximumLoginAttempts") != null && StringUtils
							.isNotEmpty((String) accountLockConfig.getProperties().get("maximumLoginAttempts"))) {
				isPasswordManager.setAccountExpirySettings(accountLockConfig.getProperties());
			}
		} catch (final Exception e) {
			LOG_RES.logger().error("0003.0061", e);
		}
	}

	/**
	 * Update Common Logging Configuration in Integration Server.
	 */
	private void updateCommonLogConfiguration() {
		try {
			// Sets the audit logger switches, forwards the logging configuration, and moves a
			// plain log aggregation password into the PassmanStore.
			Configuration configuration = configMgr.getConfiguration("logConfig");

			// Both the Security and Session loggers are switched off when the configuration or its
			// properties are missing, or when both logger flags are empty or absent. For example,
			// {enableSecurityLogger: "true"} skips this block because one flag is set.
			if (configuration == null || configuration.getProperties() == null
					|| (StringUtils.isEmpty((String) configuration.getProperties().get("enableSecurityLogger"))
							&& StringUtils.isEmpty((String) configuration.getProperties().get("enableSessionLogger")))) {
				CommonUtils.setAuditLogger("Security Logger", "false");
				CommonUtils.setAuditLogger("Session Logger", "false");
			}
			if (configuration != null && configuration.getProperties() != null
					&& !configuration.getProperties().isEmpty()) {
				// The logging manager receives the properties before the password is masked, so it
				// sees the stored password value.
				ISCommonLoggingManager isCommonLoggingManager = (ISCommonLoggingManager) BeanConfigUtil.getInstance()
						.getBean("isCommonLoggingManager");
				isCommonLoggingManager.updateFileBeatAndLogConfig(configuration.getProperties());

				String password = (String) configuration.getProperties().get("password");
				// A plain password is stored under "EXTERNAL_ES_LOG_AGGREGATION_PASSWORD_HANDLE"
				// and the saved copy holds the mask. An absent or already masked password causes
				// no save.
				if (password != null && !"********************************".equals(password)) {
					PassmanStore.PassmanStoreWriter passmanStoreWriter = new PassmanStore.PassmanStoreWriter();
					passmanStoreWriter.storeSecret(password, "EXTERNAL_ES_LOG_AGGREGATION_PASSWORD_HANDLE");
					Map<String, Object> updatedProperties = new HashMap<>(configuration.getProperties());
					updatedProperties.put("password", "********************************");

					Configuration.Builder configBuilder = new Configuration.Builder();
					Configuration updatedConfiguration = configBuilder.withProperties(updatedProperties)
							.withConfigId(configuration.getConfigId())
							.withInternalPorts(configuration.getInternalPorts()).withUserName(configuration.getUserName())
							.build();
					configMgr.save(updatedConfiguration);
				}
			}
		} catch (final Exception e) {
			LOG_RES.logger().error("0003.0061", e);
		}
	}

	/**
	 * Update Analytics DataStore Configuration in Integration Server.
	 */
	private void updateAnalyticsDataStoreConfiguration() {
		try {
			// Loads through getConfigFromPorperties rather than getConfiguration. It then passes
			// an identical copy (properties, id, ports, user name) to save when any properties
			// exist.
			Configuration analyticsDataStoreConfig = configMgr.getConfigFromPorperties("analyticsDataStoreDestinationConfig");
			if (analyticsDataStoreConfig != null && analyticsDataStoreConfig.getProperties() != null
					&& !analyticsDataStoreConfig.getProperties().isEmpty()) {
				Configuration updatedConfiguration = new Configuration.Builder()
						.withProperties(analyticsDataStoreConfig.getProperties())
						.withConfigId(analyticsDataStoreConfig.getConfigId())
						.withInternalPorts(analyticsDataStoreConfig.getInternalPorts())
						.withUserName(analyticsDataStoreConfig.getUserName()).build();
				configMgr.save(updatedConfiguration);
			}
		} catch (final Exception e) {
			LOG_RES.logger().error("0003.0061", e);
		}
	}
	
	private void updateThirdpartyJWTConfiguration() {
		// Has no try, so an exception reaches initialize and stops the later steps. It round-trips
		// the "thirdPartyJWTConfiguration" entry through ThirdPartyJWTConfiguration and uses
		// putConfiguration, not save. The new configuration holds only that one key, so no other
		// keys are carried over.
		Configuration thirdPartyJwtConfig = configMgr.getConfiguration("externalJWTConfig");
		if (thirdPartyJwtConfig != null && !thirdPartyJwtConfig.getProperties().isEmpty()) {
			ObjectMapper mapper = new ObjectMapper();
			ThirdPartyJWTConfiguration thirdPartyJWTConfiguration = mapper.convertValue(thirdPartyJwtConfig.getProperties().get("thirdPartyJWTConfiguration"),
					ThirdPartyJWTConfiguration.class);
			final Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("thirdPartyJWTConfiguration", thirdPartyJWTConfiguration);
			configMgr.putConfiguration(new Configuration.Builder().withConfigId("externalJWTConfig")
					.withProperties(properties).build());
		}
	}
	
	private void updateCallbackSettings() {
		// Uses the same round-trip pattern as the JWT step for the "configuration" entry of
		// "apiCallBackSettings", typed as APICallbackSettings, and keeps only that key.
		Configuration callbackSettingsConfig = configMgr.getConfiguration("apiCallBackSettings");
		if (callbackSettingsConfig != null && !callbackSettingsConfig.getProperties().isEmpty()) {
			ObjectMapper mapper = new ObjectMapper();
			APICallbackSettings callbackSettings = mapper.convertValue(callbackSettingsConfig.getProperties().get("configuration"), APICallbackSettings.class);
			final Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("configuration", callbackSettings);
			configMgr.putConfiguration(new Configuration.Builder().withConfigId("apiCallBackSettings")
					.withProperties(properties).build());
			
		}
	}

	/**
	 * Update Email Destination Configuration in Integration Server.
	 * 
	 * @throws Exception
	 */
	private void updateISEmailConfiguration() throws Exception {
		// A missing "emailDestinationConfig" skips the step. Otherwise its property map is passed
		// on as it is.
		final Configuration emailConfig = configMgr.getConfiguration("emailDestinationConfig");
		if (emailConfig != null) {
			final Map<String, Object> properties = emailConfig.getProperties();
			updateEmailSettings(properties);
		}
	}

	/**
	 * Update Email Settings in Integration Server.
	 * 
	 * @param properties
	 * 
	 * @throws Exception
	 */
	private void updateEmailSettings(final Map<String, Object> properties) throws Exception {
		final ISMTPManager ismtpManager = (ISMTPManager) BeanConfigUtil.getInstance().getBean("isSMTPManager");
		final String host = (String) properties.get("smtpServer");
		final String port = (String) properties.get("port");
		final String tls = (String) properties.get("tls");
		final String truststoreAlias = (String) properties.get("truststoreAlias");
		final String charSet = (String) properties.get("defaultEmailCharset");

		final String internalEmail = (String) properties.get("internalEmail");
		final String serviceEmail = (String) properties.get("serviceEmail");
		final String fromEmail = (String) properties.get("fromEmail");

		// Host, TLS flag, port, truststore alias and charset are passed as read, null included.
		// Null internal, service and from addresses become "", and empty strings fill the three
		// remaining parameters.
		ismtpManager.saveResourceSettings(charSet, host, tls, port, "", "", truststoreAlias,
				internalEmail != null ? internalEmail : "", serviceEmail != null ? serviceEmail : "",
				fromEmail != null ? fromEmail : "", "");
	}

	/**
	 * Update AuditLog Destination Configuration in Integration Server.
	 * 
	 * @throws Exception
	 */
	private void updateAPIGatewayTransactionLoggerConfiguration() throws Exception {
		final Configuration auditLogConfig = configMgr.getConfiguration("auditlogDestinationConfig");
		// The configuration may be null, in which case updateAuditLoggerDetails does nothing.
		updateAuditLoggerDetails(auditLogConfig);
	}

	/**
	 * Update AuditLog Destination Configuration in Integration Server.
	 * 
	 * @param auditLogConfig
	 * 
	 * @throws Exception
	 */
	private void updateAuditLoggerDetails(final Configuration auditLogConfig) throws Exception {
		if (auditLogConfig != null) {
			final Map<String, Object> properties = auditLogConfig.getProperties();
			final ISAuditlogManager isAuditlogManager = (ISAuditlogManager) BeanConfigUtil.getInstance()
					.getBean("isAuditlogManager");
			final String loggerName = (String) properties.get("name");
			final String isEnabled = (String) properties.get("enabled");
			final String isDatabase = (String) properties.get("destination");
			final String isAsynchronous = (String) properties.get("mode");
			final String isGuaranteed = (String) properties.get("guaranteed");
			final String maxQueueSize = (String) properties.get("maximumQueueSize");
			final String maxRetries = (String) properties.get("maximumRetries");
			final String retryWait = (String) properties.get("waitBetweenRetries");
			// Each property fills one positional argument in this order: name, enabled,
			// destination, mode, guaranteed, maximumQueueSize, maximumRetries, waitBetweenRetries,
			// and then "". Missing keys are passed as null.
			isAuditlogManager.setAuditLoggerDetails(loggerName, isEnabled, isDatabase, isAsynchronous, isGuaranteed,
					maxQueueSize, maxRetries, retryWait, "");
		}
	}

	protected void updateWhitelistedIPsFormat() {

		// Returns at once when the tenant's marker document says the conversion already ran.
		if (isWhitelistedIPsProcessed()) {
			return;
		}

		try {
			Collection<String> privateIps = configMgr.getWhiteListingIps("privateIPs");
			Collection<String> updatedList = new ArrayList<String>();
			boolean isUpdateNeeded = false;
			for (String ipRange : privateIps) {
				if (ipRange.contains("/")) {
					isUpdateNeeded = true;
					SubnetUtils subnetUtils = new SubnetUtils(ipRange);
					subnetUtils.setInclusiveHostCount(true);

					SubnetUtils.SubnetInfo info = subnetUtils.getInfo();

					String lowAddress = info.getLowAddress();
					String highAddress = info.getHighAddress();

					updatedList.add(lowAddress + "-" + highAddress);
				} else {
					updatedList.add(ipRange);
				}
			}

			// IPv6 entries are copied unchanged but are collected so they are written back
			// alongside the converted IPv4 list.
			Collection<String> updatedV6List = new ArrayList<String>();
			final Collection<String> privateV6Ips = configMgr.getWhiteListingIps("privateV6IPs");
			for(final String ipRange : privateV6Ips) {
				updatedV6List.add(ipRange);
			}

			// Saves only when some CIDR entry was found. The new configuration carries only the id
			// and the properties.
			if (isUpdateNeeded) {
				Configuration configuration = configMgr.getConfiguration("whiteListingIPs");
				Map<String, Object> properties = configuration.getProperties();

				Map<String, Object> updatedProperties = new HashMap<>(properties);
				updatedProperties.put("privateIPs", updatedList);
				updatedProperties.put("privateV6IPs", updatedV6List);

				Configuration updatedConfig = new Configuration.Builder()
						.withConfigId("whiteListingIPs")
						.withProperties(updatedProperties).build();
				configMgr.save(updatedConfig);
			}
			// The marker is written whether or not anything changed. If reading or saving throws
			// first, no marker is written and the conversion runs again on the next start.
			markWhitelistedIPsProcessed();

		} catch (Exception e) {
			LOG_RES.logger().error("0005.0104", new Object[] { e.getMessage() });
		}
	}

	private boolean isWhitelistedIPsProcessed() {
		// Returns true only when the internal settings index exists and the "whiteListingIPs"
		// document has "processed" equal to "yes". A missing index, a null document, any other
		// value, or an IOException gives false.
		String indexName = getGatewayIndexForTenant();
		try {
			/*
			 * Check index internalSettings exists
			 */
			if (!ElasticSearchUtils.checkIndexAlreadyExists(elasticsearchClient,
					indexName + "_" + "internalSettings".toLowerCase(Locale.ENGLISH))) {
				return false;
			}

			Map<String, Object> responseJson = elasticsearchClient.getDocument(indexName,
					"internalSettings", "whiteListingIPs", Map.class);

			if (responseJson == null) {
				return false;
			}

			Object processed = responseJson.get("processed");
			if (!"yes".equals(processed)) {
				return false;
			}

		} catch (IOException e) {
			return false;
		}

		return true;
	}

	/**
	 * Get Gateway index for Tenant.
	 *
	 * @return
	 */
	private String getGatewayIndexForTenant() {
		// Example: tenant id "default" gives "gateway_default", and the index checked for
		// existence becomes "gateway_default_internalsettings".
		return MessageFormat.format(GATEWAY_INDEX, tenantInfoProvider.getTenantId());
	}

	private void markWhitelistedIPsProcessed() throws Exception {
		String indexName = getGatewayIndexForTenant();
		// Creates the lower-cased internal settings index when it is missing, before the marker
		// document is written.
		if (!ElasticSearchUtils.checkIndexAlreadyExists(elasticsearchClient,
				indexName + "_" + "internalSettings".toLowerCase(Locale.ENGLISH))) {
			elasticsearchClient.createIndex(
					getGatewayIndexForTenant() + "_"
							+ "internalSettings".toLowerCase(Locale.ENGLISH),
					null, null);

		}

		// The marker is the only field checked by isWhitelistedIPsProcessed.
		String sourceJson = "{ \"processed\" : \"yes\" }";

		elasticsearchClient.createDocument(indexName, "internalSettings",
				"whiteListingIPs", sourceJson, true);
	}

	private void updateClusterConfig() {
		try {
			final APIGatewayConfig gatewayConfig = ConfigurationLoadingManager.getInstance().loadAPIGatewayConfig();
			// When there is no gateway config or no cluster section, the step returns without
			// touching the stored "clusterConfig".
			if (null == gatewayConfig)
				return;
			final Cluster cluster = gatewayConfig.getCluster();
			if (null == cluster)
				return;
			LOG_RES.logger().debugString("Updating cluster configuration: " + cluster);
			final Configuration igniteConfig = extractIgnite(cluster);
			// A complete Ignite setup is saved. Otherwise "clusterConfig" is both removed and
			// deleted through the manager, so an incomplete cluster section clears any earlier
			// cluster configuration.
			if (null != igniteConfig) {
				configMgr.save(igniteConfig);
			} else {
				configMgr.removeConfiguration("clusterConfig");
				configMgr.deleteConfiguration("clusterConfig");
			}
		} catch (Exception e) {
			// Failures are logged as a warning plus a debug stack trace, and startup continues.
			LOG_RES.logger().debugStackTrace("Exception during cluster configuration update: ", e);
			LOG_RES.logger().warnString("Exception during cluster configuration update: " + e.getMessage());
		}
	}

	public static Configuration extractIgnite(final Cluster cluster) {
		// Returns null unless the cluster name, the Ignite section and both ports are set, and
		// either both Kubernetes service name and namespace or the hostnames are set. For example,
		// service "svc" with an empty namespace and empty hostnames gives null, while adding
		// hostnames "h1" makes it valid.
		if (Strings.isEmpty(cluster.getName()))
			return null;

		final Ignite ignite = cluster.getIgnite();

		if (null == ignite)
			return null;

		if (Strings.isEmpty(ignite.getDiscoveryPort()) || Strings.isEmpty(ignite.getCommunicationPort()))
			return null;

		if (   (    Strings.isEmpty(ignite.getK8sServiceName())
		         || Strings.isEmpty(ignite.getK8sNamespace()))
			&& Strings.isEmpty(ignite.getHostnames()))
			return null;

		// Cluster and Ignite values are copied as returned, including nulls, which HashMap
		// accepts.
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("clusterAware", cluster.getAware());
		properties.put("clusterName", cluster.getName());
		properties.put("actionOnStartupError", cluster.getActionOnStartupError());
		properties.put("clusterSessTimeout", cluster.getSessTimeout());
		final Map<String, Object> igniteProperties = new HashMap<String, Object>();
		// The nested Ignite map is stored before it is filled. The entries added afterwards still
		// appear because the same map object is held.
		properties.put("Ignite", igniteProperties);
		igniteProperties.put("discoveryPort", ignite.getDiscoveryPort());
		igniteProperties.put("communicationPort", ignite.getCommunicationPort());
		igniteProperties.put("portRange", ignite.getPortRange());
		igniteProperties.put("k8sServiceName", ignite.getK8sServiceName());
		igniteProperties.put("k8sNamespace", ignite.getK8sNamespace());
		igniteProperties.put("hostnames", ignite.getHostnames());

		LOG_RES.logger().debugString(() -> "extracted Ignite parameters: " + properties);

		return new Configuration.Builder().withConfigId("clusterConfig").withProperties(properties)
				.build();
	}

}
