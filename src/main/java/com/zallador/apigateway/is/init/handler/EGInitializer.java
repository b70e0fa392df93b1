/*
 * Moves threat-protection settings held by the enterprise gateway rule manager into the API
 * gateway's policy store once, and on later starts loads the stored settings back into the EG
 * policy manager. initialize chooses between the two paths by asking the policy manager and the
 * configuration manager whether any such settings already exist. The migration path reads IData
 * documents and turns each String or Boolean entry into a PolicyActionParameter. It groups those
 * parameters into policy actions and builds global policies whose enforcements point at filter
 * actions by id. A key-to-delimiter map, built once per migration and passed down every call,
 * tells the converter which string values hold several items.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.IEGPolicyManager;
import com.zallador.pg.policy.IPolicyManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EGInitializer implements Initializer {

    private static final PGLoggingResources LOG_RES =
            new PGLoggingResources(EGInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Runs one of two paths, chosen by isFirstInitializationAfterMigration. Every exception,
     * including a failed bean lookup or cast, is logged and not rethrown, so startup goes on.
     * Steps saved before a failure stay saved. If those include any of the checked actions, or a
     * mobileApp configuration with entries, the next start takes the reload path instead of
     * repeating the migration.
     */
    @Override
    public void initialize() {
        try {
            IPolicyManager policyManager = ((IPolicyManager) BeanConfigUtil.getInstance().getBean("policyManager"));

            if (isFirstInitializationAfterMigration(policyManager)) {
                LOG_RES.logger().debugString("First initialization after migration");
                // Keys listed here have their string value split on the given delimiter into
                // separate values, and are dropped when empty; for example a trustedIPRange of
                // "a,b" becomes the two values a and b.
                Map<String, String> keyDelimMap = new HashMap<>();
                keyDelimMap.put("emailTo", ";");
                keyDelimMap.put("trustedIPRange", ",");
                keyDelimMap.put("SQLInjectionParameters", ",");
                keyDelimMap.put("resourcePath", "\n");
                // Order matters: saveAlertOption runs last because it only stores the alert action
                // when an earlier step has left a globalipdos or ipdos action, an EG policy or a
                // non-empty mobile list behind.
                saveMobileDevicesAndApps();
                saveGlobalDOS(policyManager, keyDelimMap);
                saveDenialOfIP(policyManager, keyDelimMap);
                saveRulesList(policyManager, keyDelimMap);
                saveAlertOption(policyManager, keyDelimMap);
            } else {
                LOG_RES.logger().debugString("Not a first initialization after migration");
                // The EG policy manager is reset first; the calls below then feed it the stored
                // actions, the mobile lists and every EG policy, in that order.
                IEGPolicyManager egPolicyManager =
                        (IEGPolicyManager) BeanConfigUtil.getInstance().getBean("EGPolicyManager");
                egPolicyManager.resetAll();

                // Only actions that exist are pushed; a missing action is skipped without error.
                PolicyAction policyAction = policyManager.getPolicyAction("globalipdos");
                if (policyAction != null) {
                    egPolicyManager.updateEGPolicyAction(policyAction);
                }

                policyAction = policyManager.getPolicyAction("ipdos");
                if (policyAction != null) {
                    egPolicyManager.updateEGPolicyAction(policyAction);
                }

                policyAction = policyManager.getPolicyAction("egviolationalert");
                if (policyAction != null) {
                    egPolicyManager.updateEGPolicyAction(policyAction);
                }

                IConfigurationManager configManager =
                        (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
                // Mobile lists are pushed only when the mobileApp configuration exists.
                Configuration configuration = configManager.getConfiguration("mobileApp");
                if (configuration != null) {
                    Map<String, Object> properties = configuration.getProperties();
                    Collection<String> mobileApps =
                            (Collection<String>) properties.get("mobileApplications");
                    egPolicyManager.updateMobileApplications(mobileApps);

                    Collection<String> deviceTypes =
                            (Collection<String>) properties.get("mobileAppDeviceTypes");
                    egPolicyManager.updateDeviceTypes(deviceTypes);
                }

                // Each stored EG policy is registered again as an EG rule.
                List<Policy> allEGPolicies = policyManager.getAllEGPolicies();
                for (Policy policy : allEGPolicies) {
                    egPolicyManager.createEGRule(policy);
                }
            }
        } catch (Exception e) {
            LOG_RES.logger().error("0003.0062", e);
        }
    }

    /**
     * Reads all rules into one document and converts only the deny and alert lists. The DOS list
     * is removed first and is not converted here; DOS settings are read separately by
     * saveGlobalDOS and saveDenialOfIP.
     */
    private void saveRulesList(IPolicyManager policyManager, Map<String, String> keyDelimMap) throws Exception {
        IData rulesList = IDataFactory.create();
        EnterpriseGatewayRuleManager.getInstance().getRules(rulesList);

        IDataCursor rulesListCursor = rulesList.getCursor();
        IDataUtil.remove(rulesListCursor, "dosRuleList");

        IData[] denyRules = IDataUtil.getIDataArray(rulesListCursor, "denyRuleList");
        LOG_RES.logger().debugString("Migrating EG deny rules list");
        convertEGRuleToPolicy(policyManager, keyDelimMap, denyRules);

        IData[] alertRules = IDataUtil.getIDataArray(rulesListCursor, "alertRuleList");
        LOG_RES.logger().debugString("Migrating EG alert rules list");
        convertEGRuleToPolicy(policyManager, keyDelimMap, alertRules);
    }

    /**
     * Turns each rule document into one global policy named after the rule. The rule's own scalar
     * entries, plus a few added keys, become policy parameters; an optional alertOption becomes a
     * nested parameter group; and each filter becomes an enforcement under the threatProtection
     * stage. Rules are saved one at a time, so a failure part way through leaves the earlier rules
     * created.
     */
    private void convertEGRuleToPolicy(IPolicyManager policyManager, Map<String, String> keyDelimMap, IData[] rules)
            throws Exception {
        for (IData rule : rules) {
            IDataCursor ruleCursor = rule.getCursor();
            // Filters and alertOption are read and then removed, so that createParameters below
            // sees only the rule's own entries.
            IData[] filters = IDataUtil.getIDataArray(ruleCursor, "Filters");
            IDataUtil.remove(ruleCursor, "Filters");
            IData alertOption = IDataUtil.getIData(ruleCursor, "alertOption");
            IDataUtil.remove(ruleCursor, "alertOption");

            String ruleName = IDataUtil.getString(ruleCursor, "ruleName");
            LOG_RES.logger().debugString("Migrating EG rule " + ruleName);
            String action = IDataUtil.getString(ruleCursor, "action");

            // Every migrated rule carries enableRule set to Disable. The rule name and action are
            // copied under the keys rule and ruleType, and the license state is added too, so all
            // of them go through createParameters with the rest.
            ruleCursor.first();
            ruleCursor.insertAfter("enableRule", "Disable");
            ruleCursor.insertAfter("rule", ruleName);
            ruleCursor.insertAfter("ruleType", action);
            ruleCursor.insertAfter("isEnterpriseGatewayLicensed",
                    EnterpriseGatewayUtil.isEnterpriseGatewayLicensed());

            List<PolicyActionParameter> parameters = createParameters(keyDelimMap, ruleCursor);

            if (alertOption != null) {
                List<PolicyActionParameter> alertOptionParameters =
                        createParameters(keyDelimMap, alertOption.getCursor());
                // The alert settings are nested as a single parameter keyed alertOption, whose
                // children are the alert document's own entries.
                PolicyActionParameter alertOptionParameter = new PolicyActionParameter();
                alertOptionParameter.setTemplateKey("alertOption");
                alertOptionParameter.setParameters(alertOptionParameters);
                parameters.add(alertOptionParameter);
            }

            List<Enforcement> enforcementsList = new ArrayList<>();
            // A filter that yields no parameters still adds an enforcement, and its object id is
            // then null.
            for (IData filter : filters) {
                enforcementsList.add(convertFilterToEnforcement(filter.getCursor(), policyManager, keyDelimMap));
            }

            PolicyEnforcements policyEnforcements = new PolicyEnforcements();
            policyEnforcements.setStageKey("threatProtection");
            policyEnforcements.setEnforcements(enforcementsList);
            List<PolicyEnforcements> policyEnforcementsList = new ArrayList<>();
            policyEnforcementsList.add(policyEnforcements);

            Policy policy = PolicyUtils.createPolicy(ruleName, "");
            policy.setGlobal(true);
            policy.setParameters(parameters);
            policy.setPolicyEnforcements(policyEnforcementsList);
            policyManager.createPolicy(policy, false);
        }
    }

    /**
     * Builds a policy action from one filter document, with the filter name as template key and no
     * fixed id, and wraps the action id in an Enforcement. Three filter types are reshaped first
     * so their parameters come out in the form used below.
     */
    private Enforcement convertFilterToEnforcement(IDataCursor filterCursor, IPolicyManager policyManager,
            Map<String, String> keyDelimMap) throws Exception {

        String filterName = (String) IDataUtil.get(filterCursor, "filterName");
        LOG_RES.logger().debugString("Converting the filter " + filterName + " to policy enforcement");
        // filterName is removed after reading so that it is not also turned into a parameter.
        IDataUtil.remove(filterCursor, "filterName");

        List<PolicyActionParameter> allParameters = new ArrayList<>();
        if ("mobileAppProtectionFilter".equals(filterName)) {
            IData[] mobileApplications = IDataUtil.getIDataArray(filterCursor, "mobileApplications");
            IDataUtil.remove(filterCursor, "mobileApplications");

            // Each mobile application entry that passes isValidFilter becomes a filterCondition
            // group, with its condition entry renamed to operator. Entries that fail the check are
            // dropped.
            for (IData mobileApp : mobileApplications) {
                IDataCursor mobileAppCursor = mobileApp.getCursor();
                if (isValidFilter(mobileAppCursor)) {
                    IDataUtil.put(mobileAppCursor, "operator",
                            IDataUtil.get(mobileApp.getCursor(), "condition"));
                    IDataUtil.remove(mobileAppCursor, "condition");
                    List<PolicyActionParameter> parameters = createParameters(keyDelimMap, mobileAppCursor);
                    PolicyActionParameter policyActionParameter = new PolicyActionParameter();
                    policyActionParameter.setTemplateKey("filterCondition");
                    policyActionParameter.setParameters(parameters);
                    allParameters.add(policyActionParameter);
                }
            }
        } else if ("antiVirusFilter".equals(filterName)) {
            String icapPort = (String) IDataUtil.get(filterCursor, "icapPort");
            // An empty icapPort is removed so that no empty-valued icapPort parameter is created;
            // a non-empty one is kept.
            if (icapPort.isEmpty()) {
                IDataUtil.remove(filterCursor, "icapPort");
            }
        } else if ("customFilter".equals(filterName)) {
            // A missing customServiceName or runAsUser is filled with an empty string. Neither key
            // is in the delimiter map, so the action always carries both keys, each with a single
            // empty value.
            if (IDataUtil.get(filterCursor, "customServiceName") == null) {
                IDataUtil.put(filterCursor, "customServiceName", "");
            }
            if (IDataUtil.get(filterCursor, "runAsUser") == null) {
                IDataUtil.put(filterCursor, "runAsUser", "");
            }
        }

        // Passing id null stores the action without a fixed id. When the filter has no parameters
        // at all, no action is created and the returned id is null.
        String enforcementId =
                createParametersAndPolicyAction(policyManager, keyDelimMap, filterCursor, null, filterName,
                        allParameters);
        Enforcement enforcement = new Enforcement();
        enforcement.setEnforcementObjectId(enforcementId);
        return enforcement;
    }

    /**
     * Moves to the first entry, then after each next() checks the entry reached, returning true at
     * the first non-blank value; each value is cast to String. With no such value it returns
     * false.
     */
    private boolean isValidFilter(IDataCursor mobileAppCursor) {
        mobileAppCursor.first();
        while (mobileAppCursor.next()) {
            if (!StringUtils.isBlank((String) mobileAppCursor.getValue())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Migrates the per-IP DOS settings as a policy action with the fixed id ipdos. filterName is
     * stripped so it does not become a parameter, and if no parameters remain, no action is saved.
     */
    private void saveDenialOfIP(IPolicyManager policyManager, Map<String, String> keyDelimMap) throws Exception {
        LOG_RES.logger().debugString("Migrating denial of service by IP EG rule");
        IData denialOfIPIData = EnterpriseGatewayRuleManager.getInstance().getDOS("IP");
        IDataCursor cursor = denialOfIPIData.getCursor();
        IDataUtil.remove(cursor, "filterName");
        createParametersAndPolicyAction(policyManager, keyDelimMap, cursor, "ipdos",
                "ipdos");
    }

    /**
     * Works like saveDenialOfIP for the GLOBALIP settings, stored under the fixed id globalipdos.
     */
    private void saveGlobalDOS(IPolicyManager policyManager, Map<String, String> keyDelimMap) throws Exception {
        LOG_RES.logger().debugString("Migrating global denial of service EG rule");
        IData globalDosIData = EnterpriseGatewayRuleManager.getInstance().getDOS("GLOBALIP");
        IDataCursor cursor = globalDosIData.getCursor();
        IDataUtil.remove(cursor, "filterName");
        createParametersAndPolicyAction(policyManager, keyDelimMap, cursor, "globalipdos",
                "globalipdos");
    }

    private void saveAlertOption(IPolicyManager policyManager, Map<String, String> keyDelimMap) throws Exception {
        LOG_RES.logger().debugString("Migrating default alert options");

        if (isPolicyActionAvailable(policyManager, "globalipdos")
                || isPolicyActionAvailable(policyManager, "ipdos") || isEGRuleAvailable(policyManager)
                || isMobileAppDevicesAvailable()) {
            IData alertOptionIData = EnterpriseGatewayRuleManager.getInstance().getDefaultAlertOption();
            IDataCursor alertOptionCursor = alertOptionIData.getCursor();

            // Settings of alertOnEvery false, alertInterval 0 and alertType None are not stored.
            // Any one differing value, for example an interval of 5, causes the egviolationalert
            // action to be created.
            if ("false".equals(IDataUtil.getString(alertOptionCursor, "alertOnEvery"))
                    && "0".equals(IDataUtil.getString(alertOptionCursor, "alertInterval"))
                    && "None".equals(IDataUtil.getString(alertOptionCursor, "alertType"))) {
                return;
            }
            createParametersAndPolicyAction(policyManager, keyDelimMap, alertOptionCursor,
                    "egviolationalert", "egviolationalert");
        }
    }

    /**
     * Always saves the mobileApp configuration, even when both lists are empty;
     * isMobileAppDevicesAvailable later checks whether those lists hold entries.
     */
    private void saveMobileDevicesAndApps() throws Exception {
        LOG_RES.logger().debugString("Migrating mobile devices and apps");
        Configuration.Builder builder = new Configuration.Builder();
        builder.withConfigId("mobileApp");
        Map<String, Object> properties = new HashMap<>();
        properties.put("mobileApplications",
                EnterpriseGatewayRuleManager.getInstance().listMobileApplications());
        properties.put("mobileAppDeviceTypes",
                EnterpriseGatewayRuleManager.getInstance().listMobileDeviceTypes());
        builder.withProperties(properties);
        IConfigurationManager configManager =
                (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
        configManager.save(builder.build());
    }

    /**
     * Combines the document's scalar entries with any extra parameters. When the combined list is
     * empty it returns null without saving anything; otherwise it saves the action and returns the
     * id read back from the action object.
     */
    private String createParametersAndPolicyAction(IPolicyManager policyManager, Map<String, String> keyDelimMap,
            IDataCursor iDataCursor, String id, String templateKey, List<PolicyActionParameter> additionalParameters)
            throws Exception {
        List<PolicyActionParameter> parameters = createParameters(keyDelimMap, iDataCursor);
        parameters.addAll(additionalParameters);
        if (parameters.isEmpty()) {
            return null;
        }
        PolicyAction policyAction = createPolicyAction(policyManager, id, templateKey, parameters);
        return policyAction.getId();
    }

    /**
     * Overload with no extra parameters.
     */
    private String createParametersAndPolicyAction(IPolicyManager policyManager, Map<String, String> keyDelimMap,
            IDataCursor iDataCursor, String id, String templateKey) throws Exception {
        return createParametersAndPolicyAction(policyManager, keyDelimMap, iDataCursor, id, templateKey,
                new ArrayList<PolicyActionParameter>());
    }

    /**
     * The id may be null, as it is for filter actions.
     */
    private PolicyAction createPolicyAction(IPolicyManager policyManager, String id, String templateKey,
            List<PolicyActionParameter> parameters) throws Exception {
        LOG_RES.logger().debugString("Creating the policy action with id " + id + " template key " + templateKey);
        PolicyAction policyAction = new PolicyAction();
        policyAction.setId(id);
        policyAction.setTemplateKey(templateKey);
        policyAction.setParameters(parameters);
        policyManager.createPolicyAction(policyAction);
        return policyAction;
    }

    /**
     * Walks every entry starting from the first, wherever the cursor was, and leaves the cursor at
     * the end; an empty document gives an empty list. Entries that convertIDataToParameter rejects
     * are skipped, so the list can be shorter than the document.
     */
    private List<PolicyActionParameter> createParameters(Map<String, String> keyDelimMap, IDataCursor iDataCursor) {
        List<PolicyActionParameter> parameters = new ArrayList<>();
        if (!iDataCursor.first()) {
            return parameters;
        }

        do {
            PolicyActionParameter param =
                    convertIDataToParameter(iDataCursor.getKey(), iDataCursor.getValue(), keyDelimMap);
            if (param != null) {
                parameters.add(param);
            }
        } while (iDataCursor.next());
        return parameters;
    }

    /**
     * Booleans become "true" or "false" and Strings are used as they are. Any other value,
     * including null, nested documents and arrays, yields null, so the entry is skipped. For a
     * delimited key an empty string is dropped and anything else is split: emailTo "a;b;" gives
     * [a, b], since String.split drops trailing empty items. For other keys the whole string, even
     * an empty one, is the only value.
     */
    private PolicyActionParameter convertIDataToParameter(String key, Object value, Map<String, String> keyDelimMap) {
        String val = "";
        if (value instanceof Boolean) {
            val = Boolean.toString((Boolean) (value));
        } else if (value instanceof String) {
            val = (String) value;
        } else {
            return null;
        }
        List<String> values = new ArrayList<>();
        if (keyDelimMap.containsKey(key)) {
            if (val.isEmpty()) {
                return null;
            } else {
                values.addAll(Arrays.asList(val.split(keyDelimMap.get(key))));
            }
        } else {
            values.add(val);
        }

        LOG_RES.logger().debugString("Creating the policy action parameters with key " + key + ", values " + values);
        PolicyActionParameter param = new PolicyActionParameter();
        param.setTemplateKey(key);
        param.setValues(values);
        return param;
    }

    /**
     * True when the policy manager returns an action for the given key; a miss is logged at debug
     * level.
     */
    private boolean isPolicyActionAvailable(IPolicyManager policyManager, String policyActionKey) {
        PolicyAction policyAction = policyManager.getPolicyAction(policyActionKey);
        if (policyAction != null) {
            return true;
        }
        LOG_RES.logger().debugString(policyActionKey + " policy action not available in back end");
        return false;
    }

    private boolean isEGRuleAvailable(IPolicyManager policyManager) {
        List<Policy> policies = policyManager.getAllEGPolicies();
        if (!policies.isEmpty()) {
            return true;
        }
        LOG_RES.logger().debugString("EG rule not available in back end");
        return false;
    }

    /**
     * Reads the mobileApp configuration and returns true if either stored list has at least one
     * entry. Each property may be a List or a String array. Both boolean flags are true when their
     * collection is empty, which is why they are negated below. A missing configuration gives
     * false.
     */
    private boolean isMobileAppDevicesAvailable() {
        IConfigurationManager configManager =
                (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
        Configuration configuration = configManager.getConfiguration("mobileApp");
        if (configuration != null) {
            Map<String, Object> properties = configuration.getProperties();
            Object mobileDevices = properties.get("mobileAppDeviceTypes");
            Object mobileApps = properties.get("mobileApplications");
            boolean isMobileDevicesExists =
                    mobileDevices instanceof List ? ((List<String>) mobileDevices).isEmpty()
                            : ((String[]) mobileDevices).length == 0;
            boolean isMobileAppsExists =
                    mobileApps instanceof List ? ((List<String>) mobileApps).isEmpty() : ((String[]) mobileApps).length == 0;
            if (!isMobileDevicesExists || !isMobileAppsExists) {
                return true;
            }
            LOG_RES.logger().debugString("Configurations for mobile apps and devices not available in back end");
        }
        return false;
    }

    /**
     * Returns true only when none of the three actions, no EG policy and no non-empty mobile list
     * exist; any one of them sends initialize to the reload path.
     */
    private boolean isFirstInitializationAfterMigration(IPolicyManager policyManager) {
        LOG_RES.logger().debugString("Check for first initialization after migration");

        if (isPolicyActionAvailable(policyManager, "globalipdos")) {
            return false;
        }

        if (isPolicyActionAvailable(policyManager, "ipdos")) {
            return false;
        }

        if (isPolicyActionAvailable(policyManager, "egviolationalert")) {
            return false;
        }

        if (isEGRuleAvailable(policyManager)) {
            return false;
        }

        if (isMobileAppDevicesAvailable()) {
            return false;
        }

        return true;
    }

}
