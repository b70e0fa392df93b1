/*
 * Resolves gateway assets for the deployer through three static lookup tables filled once when the
 * class is initialised. One table, keyed by SearchFactory.TYPES, fetches a single asset by id. A
 * second, keyed by a type string, lists every asset of that type. A third, keyed by the same
 * strings, derives a display label from an asset. Callers use getGatewayObject or
 * getGatewayObjects for id lookups, getObjects for listing and getName for labels; an unknown key
 * yields null, or an empty string for names. The tables are only written in the static block, so
 * they hold no per-call state.
 */
package com.zallador.apigateway.core.deployer;

import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.jms.JMSConnectionAlias;
import com.zallador.apigateway.api.model.jms.JNDIProviderAlias;
import com.zallador.apigateway.api.model.jms.WebserviceEndpointAlias;
import com.zallador.apigateway.api.model.policy.AssertionConfiguration;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.Group;
import com.zallador.apigateway.core.acdl.AssetImportHelper;
import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.packages.Plan;
import com.webmethods.sc.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class DeployerSearchHelper {

    /**
     * Id lookup per asset type; an EnumMap keeps one entry per enum constant, and a constant
     * without an entry makes the id lookups below return null.
     */
    private static Map<SearchFactory.TYPES, ISearchAPIGatewayWithID> searchAPIGatewayWithIDHashMap = new EnumMap<>(SearchFactory.TYPES.class);
    /**
     * Listing per type string; the keys are spelled differently from the enum constants, for
     * example JmsTrigger against JMS_TRIGGER, so callers must pass these exact strings.
     */
    private static Map<String, IMultiSearch> multisearchMap = new HashMap<>();
    /**
     * Name extractors keyed by the same strings as the listing table; some listed types, such as
     * User or PortalGateway, have no extractor, so getName returns an empty string for them.
     */
    private static Map<String, GatewayAssetWithName> assetNameMap = new HashMap<>();

    static {
        // With a manager::method reference the receiver expression is evaluated now, so each
        // manager instance is captured once at class initialisation; if AssetImportHelper returns
        // null here, initialising the class fails.
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.API, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getApiManager()::getApi);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.ALIAS, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getAliasManager()::getAliasById);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.POLICY, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getPolicyManager()::getPolicy);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.ASSERTION, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getAssertionManager()::getAssertion);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.APPLICATION, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getApplicationManager()::getApplication);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.POLICY_ACTION, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getPolicyManager()::getPolicyAction);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.PACKAGE, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getPackageManager()::get);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.PLAN, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getPlanManager()::get);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.ADMINISTRATOR_SETTING, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getConfigurationManager()::getConfiguration);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.PORTAL_GATEWAY, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getPortalGatewayManager()::getPortalGateway);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.SUBSCRIPTION, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getSubscriptionManager()::getSubscriptions);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.APPROVAL_CONFIGURATION, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getApprovalManager()::getApprovalConfiguration);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.OUTBOUND_PROXY, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getOutboundProxySettingsManager()::getOutboundProxy);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.PROXY_BYPASS, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getProxyBypassManager()::getProxyBypass);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.URL_ALIAS, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getUrlAliasesManager()::get);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.KEYSTORE, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getKeystoreManager()::get);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.TRUSTSTORE, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getTruststoreManager()::get);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.KERBEROS_SETTING, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getKerberosSettingsManager()::get);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.JNDI_PROVIDER_ALIAS, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getJNDIManager()::get);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.JMS_CONNECTION_ALIAS, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getJMSManager()::get);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.JMS_TRIGGER, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getJMSTriggerManager()::get);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.WEB_SERVICE_ENDPOINT_ALIAS, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getWSEndpointManager()::get);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.USERS, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getUserManager()::get);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.GROUPS, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getGroupManager()::get);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.ACCESSPROFILES, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getAccessProfileManager()::get);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.RULE, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getRuleManager()::getRuleById);
        searchAPIGatewayWithIDHashMap.put(SearchFactory.TYPES.GATEWAY_SCOPE, (ISearchAPIGatewayWithID<Object>) AssetImportHelper.getGatewayScopeManager()::get);

        // As above, the method references bind their manager at initialisation, while the lambda
        // entries for Policy and Application call AssetImportHelper again on every search.
        multisearchMap.put("API", (IMultiSearch<?>) AssetImportHelper.getApiManager()::getAllApis);
        multisearchMap.put("Alias", (IMultiSearch<?>) AssetImportHelper.getAliasManager()::getAliases);
        // Keeps only policies that are global and not system policies, so policies that fail
        // either check are never listed.
        multisearchMap.put("Policy", (IMultiSearch<Object>) () -> AssetImportHelper.getPolicyManager().getAllPolicies().stream().filter(x -> x.isGlobal() && !x.isSystemPolicy()).collect(Collectors.toList()));
        multisearchMap.put("Assertion", (IMultiSearch<?>) AssetImportHelper.getAssertionManager()::getAllAssertions);
        // Reads applications straight from the persistence handler with a match-all query from
        // GatewayQueryHelper instead of a manager list method.
        multisearchMap.put("Application", (IMultiSearch<Object>)() -> AssetImportHelper.getApplicationManager().getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery()));
        multisearchMap.put("Package", (IMultiSearch<?>) AssetImportHelper.getPackageManager()::getAll);
        multisearchMap.put("Plan", (IMultiSearch<?>) AssetImportHelper.getPlanManager()::getAll);
        multisearchMap.put("AdministratorSetting", (IMultiSearch<?>) AssetImportHelper.getConfigurationManager()::getAll);
        multisearchMap.put("OutboundProxy", (IMultiSearch<?>) AssetImportHelper.getOutboundProxySettingsManager()::getAllOutbonudProxies);
        multisearchMap.put("UrlAlias", (IMultiSearch<?>) AssetImportHelper.getUrlAliasesManager()::getAllExceptGatewayEndpointUrlAliases);
        multisearchMap.put("Keystore", (IMultiSearch<?>) AssetImportHelper.getKeystoreManager()::getAll);
        multisearchMap.put("Truststore", (IMultiSearch<?>) AssetImportHelper.getTruststoreManager()::getAll);
        multisearchMap.put("JndiProviderAlias", (IMultiSearch<?>) AssetImportHelper.getJNDIManager()::getAll);
        multisearchMap.put("JmsConnectionAlias", (IMultiSearch<?>) AssetImportHelper.getJMSManager()::getAll);
        multisearchMap.put("JmsTrigger", (IMultiSearch<?>) AssetImportHelper.getJMSTriggerManager()::getAll);
        multisearchMap.put("WebServiceEndpointAlias", (IMultiSearch<?>) AssetImportHelper.getWSEndpointManager()::getAll);
        multisearchMap.put("User", (IMultiSearch<?>) AssetImportHelper.getUserManager()::getAll);
        multisearchMap.put("Group", (IMultiSearch<?>) AssetImportHelper.getGroupManager()::getAll);
        multisearchMap.put("AccessProfile", (IMultiSearch<?>) AssetImportHelper.getAccessProfileManager()::getAll);
        multisearchMap.put("Rule", (IMultiSearch<?>) AssetImportHelper.getRuleManager()::getRules);
        multisearchMap.put("GatewayScope", (IMultiSearch<?>) AssetImportHelper.getGatewayScopeManager()::getGatewayScopes);
        multisearchMap.put("ApprovalConfiguration", (IMultiSearch<?>) AssetImportHelper.getApprovalManager()::getApprovalConfigurations);
        multisearchMap.put("PolicyAction", (IMultiSearch<?>) AssetImportHelper.getPolicyManager()::getAllPolicyActions);
        multisearchMap.put("PortalGateway", (IMultiSearch<?>) AssetImportHelper.getPortalGatewayManager()::getAllPortalGateways);
        // Labels an API as name followed by the version in brackets, for example name Petstore and
        // version 1.0 give Petstore[1.0]. Like every extractor here, it returns an empty string
        // when the object is not of the expected class.
        assetNameMap.put("API", x -> {
            if(x instanceof BaseGatewayAPI){
                BaseGatewayAPI gatewayAPI = (BaseGatewayAPI)x;
                return gatewayAPI.getApiName() + "[" + gatewayAPI.getApiVersion() + "]";
            }else{
                return "";
            }
        });
        assetNameMap.put("Alias", x -> {
            if(x instanceof Alias){
                return ((Alias)x).getName();
            }else{
                return "";
            }
        });
        assetNameMap.put("Policy", x -> {
            if(x instanceof Policy){
                // Uses the value of the first entry in the policy's names as its label.
                return ((Policy)x).getNames().get(0).getValue();
            }else{
                return "";
            }
        });
        assetNameMap.put("Assertion", x -> {
            if(x instanceof AssertionConfiguration){
                return ((AssertionConfiguration)x).getConfigurationName();
            }else{
                return "";
            }
        });
        assetNameMap.put("Application", x -> {
            if(x instanceof Application){
                return ((Application)x).getName();
            }else{
                return "";
            }
        });
        assetNameMap.put("Package", x -> {
            if(x instanceof com.zallador.apigateway.packages.Package){
                return ((com.zallador.apigateway.packages.Package)x).getName();
            }else{
                return "";
            }
        });
        assetNameMap.put("Plan", x -> {
            if(x instanceof Plan){
                return ((Plan)x).getName();
            }else{
                return "";
            }
        });
        assetNameMap.put("AccessProfile", x -> {
            if(x instanceof AccessProfile){
                return ((AccessProfile)x).getName();
            }else{
                return "";
            }
        });
        assetNameMap.put("Rule", x -> {
            if(x instanceof Rule){
                return ((Rule)x).getName();
            }else{
                return "";
            }
        });
        assetNameMap.put("Group", x -> {
            if(x instanceof Group){
                return ((Group)x).getName();
            }else{
                return "";
            }
        });
        assetNameMap.put("JmsConnectionAlias", x -> {
            if(x instanceof JMSConnectionAlias){
                return ((JMSConnectionAlias)x).getAliasName();
            }else{
                return "";
            }
        });
        assetNameMap.put("JndiProviderAlias", x -> {
            if(x instanceof JNDIProviderAlias){
                return ((JNDIProviderAlias)x).getJndiAliasName();
            }else{
                return "";
            }
        });
        assetNameMap.put("Keystore", x -> {
            if(x instanceof KeyStore){
                return ((KeyStore)x).getKeyStoreName();
            }else{
                return "";
            }
        });
        assetNameMap.put("Truststore", x -> {
            if(x instanceof TrustStore){
                // Trust stores are labelled through the same getKeyStoreName accessor that key
                // stores use.
                return ((TrustStore)x).getKeyStoreName();
            }else{
                return "";
            }
        });
        assetNameMap.put("WebServiceEndpointAlias", x -> {
            if(x instanceof WebserviceEndpointAlias){
                return ((WebserviceEndpointAlias)x).getAlias();
            }else{
                return "";
            }
        });
    }

    /**
     * Private so the class is only used through its static methods.
     */
    private DeployerSearchHelper() {

    }

    /**
     * Returns the single asset the registered lookup finds for this id, or null when the type has
     * no lookup; exceptions thrown by the manager reach the caller.
     */
    public static Object getGatewayObject(SearchFactory.TYPES type, String id) throws Exception {
        ISearchAPIGatewayWithID iSearchAPIGatewayWithID = searchAPIGatewayWithIDHashMap.get(type);
        if (iSearchAPIGatewayWithID != null) {
            return iSearchAPIGatewayWithID.findAssetWithIds(id);
        }
        return null;
    }

    /**
     * Takes a comma-separated id list and returns the assets found. Input that StringUtils.isEmpty
     * accepts gives an empty list, but when no id resolves, including when the type has no lookup,
     * the result is null. Ids are not trimmed, and String.split drops trailing empty parts, so "a,
     * b," is split into "a" and " b".
     */
    public static <T> Collection<T> getGatewayObjects(SearchFactory.TYPES type, String ids) throws Exception {
        if (StringUtils.isEmpty(ids)) {
            return Collections.EMPTY_LIST;
        }
        List<String> objectIdList = Arrays.asList(ids.split(","));
        Collection<T> objectsCollection = new ArrayList<>();
        for (String objectId : objectIdList) {
            ISearchAPIGatewayWithID iSearchAPIGatewayWithID = searchAPIGatewayWithIDHashMap.get(type);
            if (iSearchAPIGatewayWithID == null) {
                continue;
            }
            // Unchecked cast: the caller's T is not verified here, so a wrong T only fails later,
            // when an element is used.
            T asset = (T)iSearchAPIGatewayWithID.findAssetWithIds(objectId);
            if (asset == null) {
                continue;
            }
            objectsCollection.add(asset);
        }
        // Returns null rather than an empty collection when nothing matched, unlike the
        // empty-input case above.
        return objectsCollection.isEmpty() ? null : objectsCollection;
    }

    /**
     * Lists every asset for a type string from the listing table, or returns null when the string
     * has no entry; the raw result is returned as Collection<T> without a check.
     */
    public static <T> Collection<T> getObjects(String type) throws Exception {
        IMultiSearch iMultiSearch = multisearchMap.get(type);
        if (iMultiSearch == null) {
            return null;
        }
        return iMultiSearch.findAssetsOfType();
    }

    /**
     * Returns the label from the extractor registered for the type string, or an empty string when
     * none is registered or the object is of another class.
     */
    public static String getName(Object x, String type){
        GatewayAssetWithName gatewayAssetWithName = assetNameMap.get(type);
        if(gatewayAssetWithName != null){
            return gatewayAssetWithName.getName(x);
        }
        return "";
    }
}
