/*
 * Serves archive import as a static toolbox: a registry from asset-type strings to importer
 * factories, typed access to gateway managers, and lookup or in-place replacement of asset JSON
 * payloads inside a shared dependency list. An import asks getAssetImporter for a fresh importer
 * by type. Importers then read payloads with getAssetAsJsonObjectByName or getAPIGatewayModel and
 * write changes back through replaceAssetAsJsonObjectByName, so later steps see the edited node at
 * the same position in the same list. Most manager fields are resolved once at class load and
 * shared by all callers, while the remaining getters fetch their bean on each call.
 */
package com.zallador.apigateway.core.acdl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.security.strategy.IStrategyManager;
import com.zallador.apigateway.approval.manager.ApprovalManager;
import com.zallador.apigateway.archiveimport.acdl.AssetImportUtils;
import com.zallador.apigateway.archiveimport.acdl.AssetImporter;
import com.zallador.apigateway.archiveimport.acdl.exception.AssetNotFoundException;
import com.zallador.apigateway.core.api.engine.DefaultAPIGatewayEngine;
import com.zallador.apigateway.core.manager.APIDocumentManager;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.AccessControlListManager;
import com.zallador.apigateway.core.manager.AccessProfileManager;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.ApplicationManager;
import com.zallador.apigateway.core.manager.AssertionManager;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.core.manager.GatewayScopeManager;
import com.zallador.apigateway.core.manager.GroupManager;
import com.zallador.apigateway.core.manager.JMSSettingsManager;
import com.zallador.apigateway.core.manager.JMSTriggerManager;
import com.zallador.apigateway.core.manager.JMSWebserviceEndpointManager;
import com.zallador.apigateway.core.manager.JNDISettingsManager;
import com.zallador.apigateway.core.manager.KerberosSettingsManager;
import com.zallador.apigateway.core.manager.KeyStoreManager;
import com.zallador.apigateway.core.manager.OAuth2Manager;
import com.zallador.apigateway.core.manager.OutboundProxySettingsManager;
import com.zallador.apigateway.core.manager.PackageManager;
import com.zallador.apigateway.core.manager.PassmanManager;
import com.zallador.apigateway.core.manager.PlanManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.manager.PortManager;
import com.zallador.apigateway.core.manager.ProxyBypassManager;
import com.zallador.apigateway.core.manager.RuleManager;
import com.zallador.apigateway.core.manager.SubscriptionManager;
import com.zallador.apigateway.core.manager.TrustStoreManager;
import com.zallador.apigateway.core.manager.URLAliasesManager;
import com.zallador.apigateway.core.manager.UserManager;
import com.zallador.pg.common.ExtendedSettingsUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.apiportal.IPortalGatewayManager;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.sc.LocalizedMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONException;

/**
 * Static helper for archive import: it maps ACDL asset types to importers and gives importers
 * shared access to gateway managers and JSON payloads.
 */
public class AssetImportHelper extends AssetImportUtils {

    public static final String BEAN_NAME = "assetImportHelper";

    /**
     * Logger and message bundle bound to the archive export/import logging facility; every
     * asset-not-found error below builds its localized text from it under message code 0601.0014.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(AssetImportHelper.class,
            ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);
    /**
     * Obtained once at class load from the engine's getInstance and exposed to importers as a
     * shared public constant.
     */
    public static final DefaultAPIGatewayEngine engine = DefaultAPIGatewayEngine.getInstance();
    /**
     * This must stay declared above the static block, because static initializers run in textual
     * order and the block fills this map.
     */
    private static final Map<String, Supplier<AssetImporter>> assetImporterMap = new HashMap<>();
    /**
     * These managers are looked up once, when the class is first loaded, so the bean container
     * must be ready by then. The getters below that call BeanConfigUtil instead look the bean up
     * on every call.
     */
    private static PlanManager planManager = (PlanManager) BeanConfigUtil.getInstance().getBean("planManager");
    private static PackageManager packageManager = (PackageManager) BeanConfigUtil.getInstance().getBean("packageManager");
    private static ApplicationManager applicationManager = (ApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
    private static IPortalGatewayManager portalGatewayManager = (IPortalGatewayManager) BeanConfigUtil.getInstance().getBean("portalGatewayManager");
    /**
     * The bean name here is configManager, not configurationManager; canOverwriteUsersWithLoginID
     * looks up the same configManager name through a different provider.
     */
    private static ConfigurationManager configurationManager = (ConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
    private static PortManager portManager = (PortManager) BeanConfigUtil.getInstance().getBean("portManager");
    private static AssertionManager assertionManager = (AssertionManager) BeanConfigUtil.getInstance().getBean("assertionManager");
    /**
     * The bean is registered as coreOAuth2Manager, which differs from the field name, so the
     * string must match the container definition, not the field.
     */
    private static OAuth2Manager oAuth2Manager = (OAuth2Manager) BeanConfigUtil.getInstance().getBean("coreOAuth2Manager");
    private static SubscriptionManager subscriptionManager = (SubscriptionManager) BeanConfigUtil.getInstance().getBean("subscriptionManager");
    private static PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
    private static APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
    private static AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
    private static PassmanManager passmanManager = (PassmanManager) BeanConfigUtil.getInstance().getBean("passmanManager");
    /**
     * The document manager is registered as apiDocumentManager, while its field and getter use the
     * shorter documentManager name.
     */
    private static APIDocumentManager documentManager = (APIDocumentManager) BeanConfigUtil.getInstance().getBean("apiDocumentManager");
    private static ApprovalManager approvalManager = (ApprovalManager) BeanConfigUtil.getInstance().getBean("approvalManager");
    private static OutboundProxySettingsManager outboundProxySettingsManager = (OutboundProxySettingsManager) BeanConfigUtil.getInstance().getBean("outboundProxySettingsManager");
    private static ProxyBypassManager proxyBypassManager = (ProxyBypassManager) BeanConfigUtil.getInstance().getBean("proxyBypassManager");
    private static URLAliasesManager urlAliasesManager = (URLAliasesManager) BeanConfigUtil.getInstance().getBean("urlAliasesManager");

    /**
     * Category labels that group the CONFIGURATIONS constants; only GENERAL is public, the others
     * are used only inside this class.
     */
    public static final String GENERAL = "General";
    private static final String SECURITY = "Security";
    private static final String LDAP_CONFIGURATION = "LDAP Configurations";
    private static final String DESTINATIONS = "Destinations";
    private static final String SYSTEM_SETTING = "System Setting";

    /**
     * Shared by every not-found error here; the argument count differs by caller, either asset
     * name and implementation type, or asset name alone.
     */
    private static final String STR_MESSAGE_CODE_0601_0014 = "0601.0014";

    static {
        // Keys are matched exactly, case included, by HashMap.get. Types not registered get no
        // importer. Only Application, Policy, API, Plan, Package, Subscription, AccessControlList
        // and Rule map to a dedicated subclass of AssetImporter; every other entry uses the
        // generic AssetImporter constructor.
        assetImporterMap.put("Application", ApplicationImporter::new);
        // Generic entries such as Alias and PolicyAction share plain AssetImporter behaviour;
        // giving a type special handling means registering its own subclass constructor in place
        // of AssetImporter::new.
        assetImporterMap.put("Alias", AssetImporter::new);
        assetImporterMap.put("PolicyAction", AssetImporter::new);
        assetImporterMap.put("Policy", PolicyImporter::new);
        assetImporterMap.put("API", APIImporter::new);
        assetImporterMap.put("Plan", PlanImporter::new);
        assetImporterMap.put("Package", PackageImporter::new);
        assetImporterMap.put("Subscription", SubscriptionImporter::new);
        assetImporterMap.put("PortalGateway", AssetImporter::new);
        assetImporterMap.put("AdministratorSetting", AssetImporter::new);
        assetImporterMap.put("ScopeData", AssetImporter::new);
        assetImporterMap.put("Assertion", AssetImporter::new);
        assetImporterMap.put("PassmanData", AssetImporter::new);
        assetImporterMap.put("File", AssetImporter::new);
        assetImporterMap.put("Strategy", AssetImporter::new);
        assetImporterMap.put("GatewayScope", AssetImporter::new);
        assetImporterMap.put("ApprovalConfiguration", AssetImporter::new);
        assetImporterMap.put("OutboundProxy", AssetImporter::new);
        assetImporterMap.put("ProxyBypass", AssetImporter::new);
        assetImporterMap.put("UrlAlias", AssetImporter::new);
        assetImporterMap.put("User", AssetImporter::new);
        assetImporterMap.put("Group", AssetImporter::new);
        assetImporterMap.put("AccessProfile", AssetImporter::new);
        assetImporterMap.put("JndiProviderAlias", AssetImporter::new);
        assetImporterMap.put("JmsConnectionAlias", AssetImporter::new);
        assetImporterMap.put("JmsTrigger", AssetImporter::new);
        assetImporterMap.put("WebServiceEndpointAlias", AssetImporter::new);
        assetImporterMap.put("Keystore", AssetImporter::new);
        assetImporterMap.put("Truststore", AssetImporter::new);
        assetImporterMap.put("AccessControlList", AccessControlListImporter::new);
        assetImporterMap.put("Rule", RuleImporter::new);
        assetImporterMap.put("KerberosSettings", AssetImporter::new);
    }

    /**
     * Returns the bean through the IStrategyManager interface type, so callers see only the
     * interface methods.
     */
    public static IStrategyManager getStrategyManager() {
        return (IStrategyManager) BeanConfigUtil.getInstance().getBean("strategyManager");
    }

    public static AccessControlListManager getAccessControlListManager() {
        return (AccessControlListManager) BeanConfigUtil.getInstance().getBean("accessControlListManager");
    }

    public static JMSWebserviceEndpointManager getWSEndpointManager() {
        return (JMSWebserviceEndpointManager) BeanConfigUtil.getInstance().getBean("jmsWebserviceEndpointManager");
    }

    public static JMSTriggerManager getJMSTriggerManager() {
        return (JMSTriggerManager) BeanConfigUtil.getInstance().getBean("jmsTriggerManager");
    }

    public static JMSSettingsManager getJMSManager() {
        return (JMSSettingsManager) BeanConfigUtil.getInstance().getBean("jmsSettingsManager");
    }

    public static KeyStoreManager getKeystoreManager() {
        return (KeyStoreManager) BeanConfigUtil.getInstance().getBean("keyStoreManager");
    }

    public static TrustStoreManager getTruststoreManager() {
        return (TrustStoreManager) BeanConfigUtil.getInstance().getBean("trustStoreManager");
    }

    public static KerberosSettingsManager getKerberosSettingsManager() {
        // This bean name is all lower case, unlike the camel-case names used elsewhere, so it has
        // to match the container's definition exactly.
        return (KerberosSettingsManager) BeanConfigUtil.getInstance().getBean("kerberossettingsmanager");
    }

    public static JNDISettingsManager getJNDIManager() {
        return (JNDISettingsManager) BeanConfigUtil.getInstance().getBean("jndiSettingsManager");
    }

    public static UserManager getUserManager() {
        return (UserManager) BeanConfigUtil.getInstance().getBean("userManager");
    }

    public static GroupManager getGroupManager() {
        return (GroupManager) BeanConfigUtil.getInstance().getBean("groupManager");
    }

    public static AccessProfileManager getAccessProfileManager() {
        return (AccessProfileManager) BeanConfigUtil.getInstance().getBean("accessProfileManager");
    }

    public static GatewayScopeManager getGatewayScopeManager() {
        // GatewayScopeManager is registered under the name scopeManager, not gatewayScopeManager.
        return (GatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
    }

    public static RuleManager getRuleManager() {
        return (RuleManager) BeanConfigUtil.getInstance().getBean("ruleManager");
    }

    /**
     * Catalog of configuration sections: each constant pairs a config id, one of the category
     * labels above and a display name, and getConfById maps an id back to its constant.
     */
    public enum CONFIGURATIONS {
        LOAD_BALANCER("loadBalancer", GENERAL, "Load balancer"),
        EXTENDED("extended", GENERAL, "Extended settings"),
        ERROR_PROCESSING("errorProcessing", GENERAL, "Service fault"),
        KEY_STORE("keystore", SECURITY, "Keystore/Truststore"),
        EMAIL_DESTINATION_CONFIG("emailDestinationConfig", DESTINATIONS, "Email"),
        ELASTICSEARCH_DESTINATION_CONFIG("elasticsearchDestinationConfig", DESTINATIONS, "Elasticsearch"),
        ANALYTICS_DS_DESTINATION_CONFIG("analyticsDataStoreDestinationConfig", DESTINATIONS, "Analytics Data Store"),
        DES_DESTINATION_CONFIG("desDestinationConfig", DESTINATIONS, "Digital Event Services"),
        JDBC_DESTINATION_CONFIG("jdbcDestinationConfig", DESTINATIONS, "Database"),
        GATEWAY_DESTINATION_CONFIG("gatewayDestinationConfig", DESTINATIONS, "API Gateway"),
        APIPORTAL_DESTINATION_CONFIG("apiPortalDestinationConfig", DESTINATIONS, "API Portal Events"),
        CENTRASITE_DESTINATION_COMMUNICATION_CONFIG("centraSiteDestinationCommunicationConfig", DESTINATIONS, "Centrasite Communication"),
        CENTRASITE_DESTINATION_SNMP_CONFIG("centraSiteDestinationSNMPConfig", DESTINATIONS, "Centrasite SNMP"),
        CENTRASTIRE_DESTINATION_EVENTS_CONFIG("centraSiteDestinationEventsConfig", DESTINATIONS, "Centrasite Events"),
        MISC("misc", SYSTEM_SETTING, "Configuration Miscellaneous"),
        DASHBOARD("dashboard", SYSTEM_SETTING, "Configuration Dashboard setting"),
        SAML_SSO("samlsso", SYSTEM_SETTING, "SAML SSO"),
        /**
         * SAML_ISSUER falls under SECURITY while SAML_SSO falls under SYSTEM_SETTING, so the
         * category cannot be inferred from a name prefix.
         */
        SAML_ISSUER("samlIssuer", SECURITY, "SAML issuer"),
        CUSTOM_ASSERTIONS("assertion", SECURITY, "Custom assertions"),
        OAUTH_2("thirdpartyOAuth2", SECURITY, "OAuth 2.0"),
        /**
         * LDAP_CONFIG is the only constant in the LDAP configurations category.
         */
        LDAP_CONFIG("ldapConfig", LDAP_CONFIGURATION, "LDAP Config");

        /**
         * Set only by the constructor and exposed only through getters, so each constant's values
         * stay fixed after class initialization.
         */
        private String configId;
        private String category;
        private String name;

        public String getConfigId() {
            return configId;
        }

        public String getCategory() {
            return category;
        }

        public String getName() {
            return name;
        }

        CONFIGURATIONS(String configId, String category, String name) {
            this.category = category;
            this.configId = configId;
            this.name = name;
        }

        /**
         * Matching ignores case and returns the first constant in declaration order. Unknown, null
         * or empty ids give null, so callers must check the result.
         */
        public static CONFIGURATIONS getConfById(String id) {
            // Null and empty ids return here, before the stream runs, so equalsIgnoreCase is never
            // called with a null argument.
            if (CollectionUtils.eitherNullOrEmpty(id))
                return null;
            // Only the configId is compared, never the constant name: getConfById("KEYSTORE")
            // finds KEY_STORE because keystore equals it ignoring case, while
            // getConfById("key_store") gives null.
            return Arrays.stream(CONFIGURATIONS.values()).filter(types -> types.configId.equalsIgnoreCase(id))
                    .findFirst().orElse(null);
        }

    }

    /**
     * Each call builds a new importer from the supplier, so importers never share state between
     * assets. Returns null for an unregistered type.
     */
    static AssetImporter getAssetImporter(String assetType) {
        // HashMap accepts a null key in get and returns null for it when no such entry exists, so
        // a null assetType also ends in the null result below.
        Supplier<AssetImporter> assetImporterSupplier = assetImporterMap.get(assetType);
        if (assetImporterSupplier != null) {
            // The supplier runs the registered constructor reference; for example, "Plan" yields a
            // new PlanImporter on each call.
            return assetImporterSupplier.get();
        }

        return null;
    }

    public static JsonNode getAssetAsJsonObjectByName(AcdlAsset asset,
                                                      List<JsonNode> dependencyList) throws AssetNotFoundException {
        // Delegates with a null assetIdField, leaving the choice of id field to
        // getJsonObjectByName.
        return getAssetAsJsonObjectByName(asset, dependencyList, null);
    }

    /**
     * Failure never returns null. A JSONException is printed and treated like a missing entry, and
     * both end in AssetNotFoundException. Building the message reads
     * asset.getImplementation().getType(), so the asset must have an implementation.
     */
    public static JsonNode getAssetAsJsonObjectByName(AcdlAsset asset, List<JsonNode> dependencyList,
                                                      String assetIdField) throws AssetNotFoundException {
        try {
            // A non-null node is returned directly; a null result and a caught JSONException both
            // drop through to the shared error path below.
            JsonNode jsonObject = getJsonObjectByName(asset, dependencyList, assetIdField);

            if (jsonObject != null) {
                return jsonObject;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The same code and arguments are used for the localized message and the error log entry,
        // and the localized text then becomes the exception message.
        LocalizedMessage msg = LOG_RES.newMessage(STR_MESSAGE_CODE_0601_0014,
                asset.getName(), asset.getImplementation().getType());
        LOG_RES.logger().error(STR_MESSAGE_CODE_0601_0014,
                asset.getName(), asset.getImplementation().getType());
        // The exception carries the asset object along with the text, so a caller catching it can
        // read which asset was missing.
        throw new AssetNotFoundException(msg.getMessage(), asset);
    }

    public static void replaceAssetAsJsonObjectByName(AcdlAsset asset, JsonNode newNode,
                                                      List<JsonNode> dependencyList) throws AssetNotFoundException {

        try {

            // The id and type are parsed from the asset name, not taken from its implementation.
            String assetId = getAssetId(asset.getName());
            String assetType = getAssetType(asset.getName());

            // The log text is passed as a lambda, so building the string is left to the logger.
            LOG_RES.logger().debugString(()->"Replacing asset - " + asset.getName() + " old payload with the modified payload.");

            // Lookup here uses the id and type parsed from the name, while
            // getAssetAsJsonObjectByName searches by the asset itself plus an optional id field.
            JsonNode jsonObjectById = getJsonObjectById(assetId, assetType, dependencyList);

            // Unlike the lookup by name, this message carries only the asset name.
            if (jsonObjectById == null) {
                LocalizedMessage msg = LOG_RES.newMessage(STR_MESSAGE_CODE_0601_0014,
                        asset.getName());
                LOG_RES.logger().error(STR_MESSAGE_CODE_0601_0014,
                        asset.getName());
                throw new AssetNotFoundException(msg.getMessage(), asset);
            }

            // indexOf uses JsonNode.equals, which compares by value. If two entries have equal
            // content, the first one is replaced. The index is non-negative here because the node
            // was just found in this list.
            int index = dependencyList.indexOf(jsonObjectById);
            LOG_RES.logger().traceString(()->"Index of asset - " + asset.getName() + ", index to be replaced - " + index);
            // Removing and then inserting at the same index keeps the list order and size, so
            // later steps see the new payload in the old position.
            dependencyList.remove(index);
            dependencyList.add(index, newNode);
            LOG_RES.logger().debugString(()->"Successfully replaced asset -" + asset.getName());

        } catch (JSONException e) {
            e.printStackTrace();
            LocalizedMessage msg = LOG_RES.newMessage(STR_MESSAGE_CODE_0601_0014,
                    asset.getName());
            throw new AssetNotFoundException(msg.getMessage(), asset);
        }
    }


    /**
     * Returns null on any failure, including a missing asset or a payload that does not fit cls.
     * The cause is only logged, so callers must handle null.
     */
    static <T> T getAPIGatewayModel(AcdlAsset asset, List<JsonNode> dependencyList, Class<T> cls) {

        try {

            JsonNode jsonObject = getAssetAsJsonObjectByName(asset, dependencyList);
            // A new ObjectMapper is created on every call, so no mapper configuration is shared
            // between calls.
            ObjectMapper mapper = new ObjectMapper();
            // The node is written to a string and read back to bind it to cls. Unknown properties
            // make readValue fail under the mapper's default settings.
            return mapper.readValue(jsonObject.toString(), cls);

        } catch (Exception e) {
            // A missing asset is logged twice: once as an error inside getAssetAsJsonObjectByName
            // and again here with the stack trace of the AssetNotFoundException.
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
        return null;
    }

  /**
   * These getters return the instances resolved at class load; if one of those bean lookups gave
   * null, the getter returns null for as long as the class is loaded.
   */
  public static PlanManager getPlanManager() {
    return planManager;
  }

  public static PackageManager getPackageManager() {
    return packageManager;
  }

  public static ApplicationManager getApplicationManager() {
    return applicationManager;
  }

  public static IPortalGatewayManager getPortalGatewayManager() {
    return portalGatewayManager;
  }

  public static ConfigurationManager getConfigurationManager() {
    return configurationManager;
  }

  public static PortManager getPortManager() {
    return portManager;
  }

  public static AssertionManager getAssertionManager() {
    return assertionManager;
  }

  public static OAuth2Manager getOAuth2Manager() {
    return oAuth2Manager;
  }

  public static SubscriptionManager getSubscriptionManager() {
    return subscriptionManager;
  }

  public static PolicyManager getPolicyManager() {
    return policyManager;
  }

  public static APIManager getApiManager() {
    return apiManager;
  }

  public static AliasManager getAliasManager() {
    return aliasManager;
  }

  public static PassmanManager getPassmanManager() {
    return passmanManager;
  }

  public static APIDocumentManager getDocumentManager() {
    return documentManager;
  }

  public static ApprovalManager getApprovalManager() {
    return approvalManager;
  }

  public static OutboundProxySettingsManager getOutboundProxySettingsManager() {
    return outboundProxySettingsManager;
  }

  public static ProxyBypassManager getProxyBypassManager() {
    return proxyBypassManager;
  }

  public static URLAliasesManager getUrlAliasesManager() {
    return urlAliasesManager;
  }

  /**
   * Returns true only when a configManager bean is found and the extended setting for overwriting
   * users that share a login id is on.
   */
  public static boolean canOverwriteUsersWithLoginID() {

    // The bean is fetched only to check that configuration is available. If it is absent,
    // overwriting users with the same login id is refused.
    IConfigurationManager configuration = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
    if (configuration == null) {
      return false;
    }

    // The flag is read through the static ExtendedSettingsUtils rather than through the
    // configuration bean fetched above.
    return ExtendedSettingsUtils.isOverwriteUsersSameLoginId();
  }

}
