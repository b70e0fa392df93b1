/*
 * Converts gateway configuration between the service pipeline and Configuration objects, in both
 * directions. convertToObject walks the incoming pipeline and starts from the stored properties of
 * the same configId. It accepts only the keys the gate allows, binds structured values to model
 * classes through JSON, moves incoming passwords into the password store and keeps a mask in their
 * place. convertToIData does the reverse. Some configIds get a dedicated converter that writes one
 * nested document. Others are flattened key by key and then topped up with live values from the
 * server, the password manager or the log-shipping process.
 */
package com.zallador.apigateway.is.converter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.administration.APICallbackSettings;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.jwt.ThirdPartyJWTConfiguration;
import com.zallador.apigateway.api.model.ldap.LDAPConfiguration;
import com.zallador.apigateway.api.model.ldap.LDAPDirectory;
import com.zallador.apigateway.api.model.sso.GroupMapping;
import com.zallador.apigateway.api.model.sso.SSOConfiguration;
import com.zallador.apigateway.api.model.sso.UserProfileMapping;
import com.zallador.apigateway.cache.GatewayCacheConfig;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.umc.ISLDAPManager;
import com.zallador.apigateway.core.umc.ISPasswordManager;
import com.zallador.apigateway.is.jwt.JsonWebTokenHelper;
import com.zallador.apigateway.is.managers.FilebeatProcessManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.apigateway.is.validator.IInputValidator;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.util.IDataMap;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.StringUtils;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axiom.om.util.Base64;

/**
 * Stateless apart from the excluded-key set fixed at construction; every method reads or writes
 * only the cursor and objects it is given.
 */
public class ConfigurationConverter extends AbstractConverter {
  public static final String BEAN_NAME = "configConverter";
  /**
   * Message "0005.0006" is formatted with the rejected key and both logged and used as the
   * BadRequestException text.
   */
  private static final PGLoggingResources LOG_RES = new PGLoggingResources(ConfigurationConverter.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

  /**
   * Keys skipped without error in convertToObject; the constructor always replaces this initial
   * empty set with the caller's set.
   */
  private Set<String> excludedValues = new HashSet<>();

  /**
   * Per configId, keys that are accepted even when the stored configuration does not yet contain
   * them, so they are not rejected as unknown.
   */
  private static final Map<String, Set<String>> NEWLY_ADDED_KEYS_FOR_CONFIG = new HashMap<>();

  static {
    // For example, "keystoreName" sent for "elasticsearchDestinationConfig" is stored even if that
    // configuration has never held it.
    Set<String> esDestinationConfigSet = new HashSet<>();
    esDestinationConfigSet.add("keystoreName");
    esDestinationConfigSet.add("keystoreAlias");
    esDestinationConfigSet.add("truststoreName");
    NEWLY_ADDED_KEYS_FOR_CONFIG.put("elasticsearchDestinationConfig", esDestinationConfigSet);
  }

  /**
   * The given set is kept by reference and consulted on every convertToObject call.
   */
  public ConfigurationConverter(Set<String> excludedValues) {
    this.excludedValues = excludedValues;
  }

  /**
   * Builds a Configuration for the pipeline's configId by merging the sent keys over the stored
   * properties. Throws BadRequestException on the first key the gate does not accept. Any
   * exception from the validator, JSON binding, password storage or metadata fetch aborts the
   * whole conversion, so nothing partial is returned.
   */
  @Override
  public Object convertToObject(IDataCursor pipelineCursor) throws Exception {
    String configId = IDataUtil.getString(pipelineCursor, "configId");
    IInputValidator validator = (IInputValidator) validators.get(configId);
    if (validator != null) {
      validator.validate(pipelineCursor);
    }
    // Rewinds the cursor so the loop below starts at the first pipeline entry wherever the
    // validator left it.
    pipelineCursor.home();
    ConfigurationManager configMgr = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
    // The stored configuration for configId must exist; its keys decide which incoming keys are
    // accepted below.
    Map<String, Object> existingProps = configMgr.getConfiguration(configId).getProperties();
    List<String> dynamicConfigs = configMgr.getDynamicConfigs();

    Configuration.Builder builder = new Configuration.Builder();
    builder.withConfigId(configId);
    Map<String, Object> properties = new HashMap<>();
    // customContentTypes starts empty, so keys not sent are dropped and the request replaces the
    // whole set. Every other configId merges, and unsent keys keep their stored values.
    if (!"customContentTypes".equalsIgnoreCase(configId)) {
      properties.putAll(existingProps);
    }
    boolean invalidKeyFound = false;
    String invalidKey = null;
    String idpMetadataContent = "";
    // Each pipeline entry is handled once in cursor order; the first branch that matches wins, so
    // key-based branches such as ldapConfig apply whatever the configId.
    while (pipelineCursor.next()) {
      String key = pipelineCursor.getKey();
      // Excluded keys are neither stored nor counted as invalid.
      if (excludedValues.contains(key)) {
        continue;
      }
      // A key passes the gate if the configId is dynamic, if the key is already stored, if the key
      // is ldapConfig, or if the configId is settings or samlsso; anything else must be listed in
      // NEWLY_ADDED_KEYS_FOR_CONFIG.
      if ((dynamicConfigs != null && dynamicConfigs.contains(configId)) || existingProps.containsKey(key) ||
              "ldapConfig".equals(key) || "settings".equals(configId) || "samlsso".equals(configId)) {
        Object val = pipelineCursor.getValue();
        if ("gatewayCacheConfigList".equals(key)) {
          IData[] idataArray = (IData[]) val;
          List<GatewayCacheConfig> gatewayConfigList = new ArrayList<>();
          ObjectMapper mapper = null;
          // Each document element is rendered to JSON and bound to GatewayCacheConfig, keeping the
          // input order in the list.
          for (IData iData : idataArray) {
            mapper = new ObjectMapper();
            String payload = documentToJsonString(iData);
            gatewayConfigList.add(mapper.readValue(payload, GatewayCacheConfig.class));
          }
          properties.put(key, gatewayConfigList);
        } else if ("thirdPartyJWTConfiguration".equals(key)) {
          IData iData = (IData) val;
          String payload = documentToJsonString(iData);
          ObjectMapper mapper = new ObjectMapper();
          ThirdPartyJWTConfiguration thirdPartyJWTConfiguration = mapper.readValue(payload, ThirdPartyJWTConfiguration.class);
          properties.put(key, thirdPartyJWTConfiguration);

        } else if ("apiCallBackSettings".equals(configId) && "configuration".equals(key)) {
          IData iData = (IData) val;
          String payload = documentToJsonString(iData);
          ObjectMapper mapper = new ObjectMapper();
          APICallbackSettings callbackSettings = mapper.readValue(payload, APICallbackSettings.class);
          properties.put(key, callbackSettings);

        } else if ("ldapConfig".equals(key)) {
          IData iData = (IData) val;
          String payload = documentToJsonString(iData);
          ObjectMapper mapper = new ObjectMapper();
          LDAPConfiguration ldapConfiguration = mapper.readValue(payload, LDAPConfiguration.class);
          // Only directories with a non-empty password are touched; an empty one is stored as
          // given.
          for (LDAPDirectory ldapDirectory : ldapConfiguration.getLdapDirectoryList()) {
            if (StringUtils.isNotEmpty(ldapDirectory.getPassword())) {
              String encodedPassword = ldapDirectory.getPassword();
              // A password that is not valid Base64 is left unchanged in the stored configuration.
              if (Base64.isValidBase64Encoding(encodedPassword)) {
                String plainPassword = new String(java.util.Base64.getDecoder().decode(encodedPassword), "UTF-8");
                // the real secret goes to the password store, only the mask is kept in the configuration
                if (!"********************************".equals(plainPassword)) {
                  PassmanStore.PassmanStoreWriter passmanStoreWriter = new PassmanStore.PassmanStoreWriter();
                  // The store handle is the fixed prefix followed by the directory principal, so
                  // each principal keeps its own secret and a later save for the same principal
                  // replaces it.
                  passmanStoreWriter.storeSecret(plainPassword, "LDAP_DIRECTORY_PASSWORD_HANDLE" + ldapDirectory.getPrincipal());
                }
                // The mask is written even when the client sent the mask back unchanged, so the
                // stored secret stays as it was and only the mask reaches the configuration.
                ldapDirectory.setPassword("********************************");
              }
            }
          }
          properties.put(key, ldapConfiguration);
        } else if ("logConfig".equals(configId) && "password".equals(key)) {
          String encodedPassword = (String) val;
          // If the value is not valid Base64 nothing is put, so the merged map keeps the
          // previously stored password value.
          if (Base64.isValidBase64Encoding(encodedPassword)) {
            String plainPassword = new String(java.util.Base64.getDecoder().decode(encodedPassword), "UTF-8");
            if (!"********************************".equals(plainPassword)) {
              PassmanStore.PassmanStoreWriter passmanStoreWriter = new PassmanStore.PassmanStoreWriter();
              passmanStoreWriter.storeSecret(plainPassword, "EXTERNAL_ES_LOG_AGGREGATION_PASSWORD_HANDLE");
            }
            properties.put(key, "********************************");
          }
        } else if ("settings".equals(configId)) {
          // Under settings only preferredSettings is acted on; other keys pass the gate but leave
          // the merged map untouched.
          if ("preferredSettings".equals(key)) {
            CommonUtils.updateSettings(configMgr, properties, key, (IData) val);
          }
        } else if ("extended".equals(configId)) {
          // Every extended value is stored as a string; null becomes "".
          properties.put(key, val == null ? "" : val.toString());
        } else if ("denyByIPForFailedAuthConfig".equals(configId) && val != null
                && "deniedIPList".equals(key)) {
          // A null deniedIPList skips this branch and falls through to the generic put at the end
          // of the chain, which stores null.
          ObjectMapper objectMapper = new ObjectMapper();
          List<String> deniedIpList = (List<String>) objectMapper.convertValue(val, List.class);
          properties.put(key, deniedIpList);
        } else if ("idpUrl".equals(key)) {
          // A non-blank URL is fetched at once, so an unreachable IdP aborts the conversion; the
          // content is added after the loop as idpMetadataContent.
          String idpUrl = (String) val;
          if (!CollectionUtils.isBlank(idpUrl)) {
            idpMetadataContent = fetchContentFromURL(idpUrl);
          }
          properties.put(key, val);
        } else if ("groupMapping".equals(key)) {
          // Sending null clears the mapping: the key stays present with a null value instead of
          // keeping the stored mapping.
          if (val == null) {
            properties.put(key, null);
          } else {
            IData iData = (IData) val;
            String payload = documentToJsonString(iData);
            ObjectMapper mapper = new ObjectMapper();
            GroupMapping groupMapping = mapper.readValue(payload, GroupMapping.class);
            properties.put(key, groupMapping);
          }
        } else if ("userProfileMapping".equals(key)) {
          if (val == null) {
            properties.put(key, null);
          } else {
            IData iData = (IData) val;
            String payload = documentToJsonString(iData);
            ObjectMapper mapper = new ObjectMapper();
            UserProfileMapping userProfileMapping = mapper.readValue(payload, UserProfileMapping.class);
            properties.put(key, userProfileMapping);
          }
        }else if ("metricsPublishInterval".equalsIgnoreCase(key) && Integer.parseInt((String) val) < 1){
          continue;
        } else {
          properties.put(key, val);
        }
      } else {
        // A key outside the gate is still stored if it is listed for this configId.
        if (NEWLY_ADDED_KEYS_FOR_CONFIG.get(configId) != null && NEWLY_ADDED_KEYS_FOR_CONFIG.get(configId).contains(key)) {
          Object val = pipelineCursor.getValue();
          properties.put(key, val);
        } else {
          // The loop stops at the first unknown key, so later entries are never read, but any IdP
          // fetch done earlier has already run.
          invalidKeyFound = true;
          invalidKey = key;
          break;
        }
      }
    }
    // A blank or absent idpUrl leaves any stored idpMetadataContent from the merged map in place.
    if (!CollectionUtils.isBlank(idpMetadataContent)) {
      properties.put("idpMetadataContent", idpMetadataContent);
    }
    if (invalidKeyFound) {
      LocalizedMessage msg = LOG_RES.newMessage("0005.0006", new Object[]{invalidKey});
      LOG_RES.logger().errorString(msg);
      throw new BadRequestException(msg.getMessage());
    } else {
      return builder.withProperties(properties).build();
    }
  }

  /**
   * Writes a Configuration into the pipeline. Cache, externalJWTConfig, apiCallBackSettings,
   * ldapConfig and samlsso each get a dedicated converter that writes a single nested document.
   * Every other configId is copied key by key and may then be amended with live values.
   */
  @Override
  public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception {
    Configuration config = (Configuration) object;
    if ("cache".equals(config.getConfigId())) {
      convertGatewayCacheConfigToIdata(pipelineCursor, config);
    } else if ("externalJWTConfig".equals(config.getConfigId())) {
      convertThirdParyConfigToIdata(pipelineCursor, config);
    } else if ("apiCallBackSettings".equals(config.getConfigId())) {
      convertCallbackSettingsToIdata(pipelineCursor, config);
    } else if ("ldapConfig".equalsIgnoreCase(config.getConfigId())) {
      convertLdapConfigToIdata(pipelineCursor, config);
    } else if ("samlsso".equalsIgnoreCase(config.getConfigId())) {
      convertSSOConfigToIdata(pipelineCursor, config);
    } else {
      Map<String, Object> properties = config.getProperties();
      for (Map.Entry<String, Object> entry : properties.entrySet()) {
        Object value = entry.getValue();
        // List values become Object arrays before being put, since pipeline documents hold arrays;
        // other values are put as they are.
        if (value instanceof List) {
          value = ((List) value).toArray();
        }
        IDataUtil.put(pipelineCursor, entry.getKey(), value);
      }
      if ("jsonWebToken".equals(config.getConfigId())) {
        String issuer = (String) config.getProperties().get("issuer");
        if (StringUtils.isNotEmpty(issuer)) {
          List<String> jsonDiscorveryEndpoint = new ArrayList<>();
          // An endpoint ending in "/" gets "rest/pub/apigateway/jwt/configuration" appended
          // directly; otherwise a "/" is inserted first, so the path never gets a doubled or
          // missing slash.
          for (String endpoint : JsonWebTokenHelper.buildEndpoint()) {
            if (endpoint.endsWith("/")) {
              jsonDiscorveryEndpoint.add(endpoint + "rest/pub/apigateway/jwt/configuration");
            } else {
              jsonDiscorveryEndpoint.add(endpoint + "/rest/pub/apigateway/jwt/configuration");
            }
          }
          IDataUtil.put(pipelineCursor, "discoveryURL", jsonDiscorveryEndpoint.toArray());
        }
      } else if("logConfig".equals(config.getConfigId())) {
        // Runs after the stored properties are written, so the live values it finds replace or add
        // to them.
        getCommonLogConfiguration(pipelineCursor, properties);
      } else if ("passwordRestrictions".equals(config.getConfigId())) {
        getPasswordRestriction(pipelineCursor,properties);
      } else if ("passwordExpiry".equals(config.getConfigId())) {
        getPasswordExpirySetting(pipelineCursor,properties);
      } else if ("accountLockSettings".equals(config.getConfigId())) {
        getAccountLockConfig(pipelineCursor,properties);
        // The flag is first reset to "false" and turned "true" only when the stored value parses
        // as true; a missing value or any other text yields "false".
        IDataUtil.put(pipelineCursor, "restrictLoginForUsersInDefaultTeam", "false");
        if(Boolean.parseBoolean((String)properties.get("restrictLoginForUsersInDefaultTeam")))
          IDataUtil.put(pipelineCursor, "restrictLoginForUsersInDefaultTeam", "true");
      } else if ("settings".equals(config.getConfigId())) {
        CommonUtils.addSettingsToPipeline(pipelineCursor, properties);
      } else if ("cloudConfig".equals(config.getConfigId())) {
        // Runs after the flattening loop, so these keys are removed from the output even though
        // they remain in the stored configuration.
        maskSensitiveCloudConfigData(pipelineCursor);
      }
    }
  }

  /**
   * Only when no enablePasswordChange is stored are the current restrictions read from the
   * password manager and written out in full.
   */
  private void getPasswordRestriction(IDataCursor pipelineCursor, Map<String, Object> properties) throws Exception{
    String enablePasswordChange = (String) properties.get("enablePasswordChange");
    if (StringUtils.isEmpty(enablePasswordChange)) {
      ISPasswordManager passwordManager = (ISPasswordManager) BeanConfigUtil.getInstance()
              .getBean("ISPasswordManager");
      Map<String, String> passwordRestrictionMap = passwordManager.getPasswordRestrictions();
      addConfigToResponse(pipelineCursor,passwordRestrictionMap);
    }
  }

  /**
   * Each map entry is written under its own key, over any value the flattening loop put there.
   */
  private void addConfigToResponse(IDataCursor pipelineCursor, Map<String,String> configMap){
    for (Map.Entry<String, String> entry : configMap.entrySet()) {
      IDataUtil.put(pipelineCursor, entry.getKey(), entry.getValue());
    }
  }
  /**
   * The expiry settings are always read. With no stored isEnabled every setting is written;
   * otherwise only remainingUsers is added beside the stored values.
   */
  private void getPasswordExpirySetting(IDataCursor pipelineCursor, Map<String, Object> properties) throws Exception{
    String isEnabled = (String) properties.get("isEnabled");
    ISPasswordManager passwordManager = (ISPasswordManager) BeanConfigUtil.getInstance()
            .getBean("ISPasswordManager");
    Map<String, String> passwordExpirySettings = passwordManager.getPasswordExpirySettings();
    if (StringUtils.isEmpty(isEnabled)) {
      addConfigToResponse(pipelineCursor,passwordExpirySettings);
    } else {
      IDataUtil.put(pipelineCursor, "remainingUsers", passwordExpirySettings.get("remainingUsers"));
    }
  }

  /**
   * The live account lock settings are written only when no isEnabled is stored.
   */
  private void getAccountLockConfig(IDataCursor pipelineCursor, Map<String, Object> properties) throws Exception{
    String isEnabled = (String) properties.get("isEnabled");
    ISPasswordManager passwordManager = (ISPasswordManager) BeanConfigUtil.getInstance()
            .getBean("ISPasswordManager");
    Map<String, String> accountLocksettings = passwordManager.getAccountExpirySettings();
    if (StringUtils.isEmpty(isEnabled)) {
      addConfigToResponse(pipelineCursor,accountLocksettings);
    }
  }


  /**
   * Values already stored win. Each logger value that is empty is read from the running server
   * instead, and enableLogAggregation always reflects whether the log-shipping process is alive.
   */
  private void getCommonLogConfiguration(IDataCursor pipelineCursor, Map<String, Object> properties) throws Exception {
    String enableSecurityLogger = (String) properties.get("enableSecurityLogger");
    String enableSessionLogger = (String) properties.get("enableSessionLogger");
    String apigatewayLogger = (String) properties.get("apigatewayLogger");
    String enableLogAggregation = (String) properties.get("enableLogAggregation");
    if (StringUtils.isEmpty(apigatewayLogger)) {
      IData responseWattSetting = Service.doInvoke("wm.server.query", "getSettings", null);
      IDataMap responseWattSettingsMap = new IDataMap(responseWattSetting);
      if (responseWattSettingsMap != null) {
        // Only the component whose CompCode is "YAI" contributes; its Threshold becomes
        // apigatewayLogger.
        Values[] values = (Values[]) responseWattSettingsMap.get("Components");
        for (Values item : values) {
          String compCode = item.getString("CompCode");
          String logLevel = item.getString("Threshold");
          switch (compCode) {
            case "YAI":
              IDataUtil.put(pipelineCursor, "apigatewayLogger", logLevel);
              break;
            default:
              break;
          }
        }
      }
    }
    if (StringUtils.isEmpty(enableSecurityLogger)) {
      IData securityLoggerInput = IDataFactory.create();
      IDataCursor securityLoggerInputCursor = securityLoggerInput.getCursor();
      securityLoggerInputCursor.insertAfter("loggerName", "Security Logger");
      // Audit logger details are queried by name, and the isEnabled flag is written as "true" or
      // "false"; a null reply leaves the key unset.
      IData securityLoggerIdata = Service.doInvoke("wm.server.auditing", "getAuditLoggerDetails", securityLoggerInput);
      if (securityLoggerIdata != null) {
        IDataMap securityLoggerIdataMap = new IDataMap(securityLoggerIdata);
        IDataUtil.put(pipelineCursor, "enableSecurityLogger", securityLoggerIdataMap.getAsBoolean("isEnabled").toString());
      }
    }
    if (StringUtils.isEmpty(enableSessionLogger)) {
      IData sessionLoggerInput = IDataFactory.create();
      IDataCursor sessionLoggerInputCursor = sessionLoggerInput.getCursor();
      sessionLoggerInputCursor.insertAfter("loggerName", "Session Logger");
      IData sessionLoggerIdata = Service.doInvoke("wm.server.auditing", "getAuditLoggerDetails", sessionLoggerInput);
      if (sessionLoggerIdata != null) {
        IDataMap sessionLoggerIdataMap = new IDataMap(sessionLoggerIdata);
        IDataUtil.put(pipelineCursor, "enableSessionLogger", sessionLoggerIdataMap.getAsBoolean("isEnabled").toString());
      }
    }
    // Overrides the stored enableLogAggregation: "true" only while the process is alive, and
    // "false" when there is no manager or no process.
    FilebeatProcessManager filebeatProcessManager = FilebeatProcessManager.getInstance();
    if (filebeatProcessManager != null && filebeatProcessManager.getFilebeatProcess() != null) {
      IDataUtil.put(pipelineCursor, "enableLogAggregation",
              Boolean.toString(filebeatProcessManager.getFilebeatProcess().isAlive()));
      // A stored request to aggregate with a dead process is only noted at debug level; the
      // response still says "false".
      if (Boolean.parseBoolean(enableLogAggregation) && !filebeatProcessManager.getFilebeatProcess().isAlive()) {
        LOG_RES.logger().debugString("Error while starting the log aggregation");
      }
    } else {
      IDataUtil.put(pipelineCursor, "enableLogAggregation", Boolean.FALSE.toString());
    }
  }

  /**
   * Binds the whole property map to SSOConfiguration and writes it under "samlsso", using defaults
   * when binding yields null; any failure becomes BadRequestException.
   */
  private void convertSSOConfigToIdata(IDataCursor pipelineCursor, Configuration config) throws Exception {
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      SSOConfiguration ssoConfiguration = objectMapper.convertValue(config.getProperties(), SSOConfiguration.class);
      if (ssoConfiguration == null) {
        ssoConfiguration = new SSOConfiguration();
      }
      String responsePayload = objectMapper.writeValueAsString(ssoConfiguration);
      IData responseIData = jsonStringToDocument(responsePayload);
      IDataUtil.put(pipelineCursor, "samlsso", responseIData);
    } catch (Exception e) {
      throw new BadRequestException(e);
    }
  }

  /**
   * Binds the stored thirdPartyJWTConfiguration property, falling back to a default instance, and
   * writes it back as a document under the same key.
   */
  private void convertThirdParyConfigToIdata(IDataCursor pipelineCursor, Configuration config) throws Exception {
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      ThirdPartyJWTConfiguration thirdPartyJWTConfigurations = objectMapper.convertValue(
              config.getProperties().get("thirdPartyJWTConfiguration"), ThirdPartyJWTConfiguration.class);
      if (thirdPartyJWTConfigurations == null) {
        thirdPartyJWTConfigurations = new ThirdPartyJWTConfiguration();
      }
      ObjectMapper mapper = new ObjectMapper();
      String responsePayload = mapper.writeValueAsString(thirdPartyJWTConfigurations);
      IData responseIData = jsonStringToDocument(responsePayload);
      IDataUtil.put(pipelineCursor, "thirdPartyJWTConfiguration", responseIData);
    } catch (Exception e) {
      throw new BadRequestException(e);
    }
  }

  /**
   * Binds the "configuration" property to APICallbackSettings, using an empty instance when it is
   * absent, and writes it under "configuration".
   */
  private void convertCallbackSettingsToIdata(IDataCursor pipelineCursor, Configuration config) throws Exception {
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      APICallbackSettings callbackSettings = objectMapper.convertValue(config.getProperties().get("configuration"),
              APICallbackSettings.class);
      if (callbackSettings == null) {
        callbackSettings = new APICallbackSettings();
      }
      ObjectMapper mapper = new ObjectMapper();
      String responsePayload = mapper.writeValueAsString(callbackSettings);
      IData responseIData = jsonStringToDocument(responsePayload);
      IDataUtil.put(pipelineCursor, "configuration", responseIData);
    } catch (Exception e) {
      throw new BadRequestException(e);
    }
  }

  /**
   * With no stored ldapConfig, the LDAP manager supplies the current configuration. The
   * directory-service running flag is copied in only when true, so a false reply leaves the bound
   * value as it was.
   */
  private void convertLdapConfigToIdata(IDataCursor pipelineCursor, Configuration config) throws Exception {
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      LDAPConfiguration ldapConfiguration = objectMapper.convertValue(config.getProperties().get("ldapConfig"),
              LDAPConfiguration.class);

      if (ldapConfiguration == null) {
        ISLDAPManager isldapManager = (ISLDAPManager) BeanConfigUtil.getInstance().getBean("ISLDAPManager");
        ldapConfiguration = isldapManager.getLDAPConfiguration();
      }
      IData cdsSettings = Service.doInvoke("wm.server.jndi", "getSettings", null);
      IDataMap cdsSettingsMap = new IDataMap(cdsSettings);
      Boolean cdsRunning = cdsSettingsMap.getAsBoolean("cdsRunning");
      if (cdsRunning) {
        ldapConfiguration.setCdsRunning(cdsRunning);
      }
      ObjectMapper mapper = new ObjectMapper();
      String responsePayload = mapper.writeValueAsString(ldapConfiguration);
      IData responseIData = jsonStringToDocument(responsePayload);
      IDataUtil.put(pipelineCursor, "ldapConfig", responseIData);
    } catch (Exception e) {
      throw new BadRequestException(e);
    }

  }

  @Override
  public void convertToIDataArray(Object[] objects, IDataCursor pipelineCursor) throws Exception {
  }

  /**
   * Each cache config is serialized to JSON and parsed into a document at the same index, so the
   * output array matches the stored list order and length.
   */
  private void convertGatewayCacheConfigToIdata(IDataCursor pipelineCursor, Configuration config) throws Exception {
    List<GatewayCacheConfig> gatewayCacheConfigList = (List<GatewayCacheConfig>) config.getProperties().get("gatewayCacheConfigList");
    ObjectMapper mapper = new ObjectMapper();
    IData[] iDataArray = new IData[gatewayCacheConfigList.size()];
    try {
      for (int i = 0; i < gatewayCacheConfigList.size(); i++) {
        String responsePayload = mapper.writeValueAsString(gatewayCacheConfigList.get(i));
        iDataArray[i] = jsonStringToDocument(responsePayload);
      }
      IDataUtil.put(pipelineCursor, "gatewayCacheConfigList", iDataArray);
    } catch (Exception e) {
      throw new BadRequestException(e);
    }
  }

  /**
   * These entries are removed from the pipeline after the stored properties were copied in, so
   * they never reach the caller.
   */
  private void maskSensitiveCloudConfigData(IDataCursor pipelineCursor) throws Exception {
    try {
      IDataUtil.remove(pipelineCursor, "build_source_s3_bucket");
      IDataUtil.remove(pipelineCursor, "apigw_packages_location");
      IDataUtil.remove(pipelineCursor, "fix_management_s3_bucket");
    } catch (Exception e) {
      throw new BadRequestException(e);
    }
  }

  /**
   * Fetches the URL through the gateway client service as a GET loaded as bytes and returns the
   * body Base64-encoded. A status outside 200 to 299, for example "404", throws inside the try.
   * Every failure, including that one, is logged with the URL and rethrown as the same generic
   * BadRequestException.
   */
  private String fetchContentFromURL(String url) {
    String idpMetadataContent = "";
    try {
      Object[][] inputs = {
              {"url", url},
              {"method", "get"},
              {"loadAs", "bytes"},
              {"invokingClient", "apigateway"}
      };
      IData request = IDataFactory.create(inputs);
      IData response = CommonUtils.invokeISServiceRuntime("apigateway", "gatewayClient", request);
      IDataMap responseMap = new IDataMap(response);
      String statusStr = (String) responseMap.getNested(new Object[]{"header", "status"});
      int status = Integer.parseInt(statusStr);
      // status is effectively final here, so the lambda can capture it; the message is built only
      // if debug logging evaluates it.
      LOG_RES.logger().debugString(() -> "The status code received while fetching IDP metadata content "+status);
      if (status < 200 || status > 299) {
        throw new BadRequestException("Error while retrieving IDP metadata content from URL");
      }
      byte[] bytes = (byte[]) responseMap.getNested(new Object[]{"body", "bytes"});
      idpMetadataContent = java.util.Base64.getEncoder().encodeToString(bytes);
    } catch (Exception e) {
      LOG_RES.logger().errorString("Error while retrieving IDP metadata content from URL : " + url);
      LOG_RES.logger().errorStackTrace(e.getMessage(), e);
      throw new BadRequestException("Error while retrieving IDP metadata content from URL");
    }
    return idpMetadataContent;
  }
}
