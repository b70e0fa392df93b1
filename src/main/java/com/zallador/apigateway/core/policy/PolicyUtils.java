/*
 * Static helpers for building and querying gateway policy models: policies, policy actions, their
 * parameters, and the per-stage enforcement lists that link a policy to action ids. Manager beans
 * are looked up from the bean registry on every call rather than cached. Action lookups search
 * stored policies first and fall back to runtime policies. Secure-string parameters move to and
 * from the password store through one shared writer and masked reader, with values Base64 encoded
 * on the API side. Other helpers re-run runtime policy association for APIs and find policy
 * actions by custom destination name.
 */
package com.zallador.apigateway.core.policy;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationError;
import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationMessage;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.api.model.policy.template.PolicyActionParameterTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyActionParametersType;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.PolicyConstants;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.core.manager.SearchManager;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.search.impl.SearchFactory;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.apigateway.persistence.IGatewayRepository;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.BasePolicyUtils;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicyRuntimeEnforcer;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.EnforcementUtils;
import com.zallador.pg.utils.RuntimePolicyUtils;
import com.zallador.pg.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PolicyUtils extends BasePolicyUtils implements PolicyConstants {

    private final static PGLoggingResources LOG_RES = new PGLoggingResources (PolicyUtils.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    private final static PGLogger logger = LOG_RES.logger();

    /**
     * Template keys that are never classified; getPolicyActionParametersType returns null for
     * them, so the secure-string handlers skip them.
     */
    private static final List<String> ignoredTemplateKeys = new ArrayList<>();
    /**
     * The writer and the reader are created once in the static block and shared by every storage
     * and retrieval call.
     */
    private static PassmanStore.PassmanStoreWriter passmanStoreWriter;
    private static PassmanStore.MaskedPwdReader maskedPwdReader;

    static {
        ignoredTemplateKeys.add("ids");
        passmanStoreWriter = new PassmanStore.PassmanStoreWriter();
        maskedPwdReader = new PassmanStore.MaskedPwdReader();
    }


    public static List<PolicyEnforcements> createNewEnforcements() {
        return new ArrayList<>();
    }

    public static List<Enforcement> createNewEnforcementsList() {
        return new ArrayList<>();
    }

    /**
     * The enforcement only carries the referenced object id, which for policies is a policy action
     * id.
     */
    public static Enforcement createNewEnforcement(String id){
        Enforcement enforcement = new Enforcement();
        enforcement.setEnforcementObjectId(id);
        return enforcement;
    }


    public static PolicyAction createPolicyActionFromTemplateKey(String templateKey, String name, String description, List<PolicyActionParameter> parameters) {
        PolicyAction policyAction = new PolicyAction();
        policyAction.setTemplateKey(templateKey);
        policyAction.setNames(getAsInternationalizedString(name));
        policyAction.setDescriptions(getAsInternationalizedString(description));
        policyAction.setParameters(parameters);
        return policyAction;
    }

    public static Policy createPolicy(String name, String description) {
        Policy policy = new Policy();
        policy.setNames(getAsInternationalizedString(name));
        policy.setDescriptions(getAsInternationalizedString(description));
        return policy;
    }

    /**
     * Scope applicable to REST, SOAP and ODATA APIs, in that order, with no other scope settings
     * touched.
     */
    public static Scope defaultScope() {
        Scope scope = new Scope();
        scope.setApplicableAPITypes(
                Arrays.stream(new ServiceType[]{ServiceType.REST, ServiceType.SOAP, ServiceType.ODATA})
                        .collect(Collectors.toList()));
        return scope;
    }


    /**
     * Returns a new list and leaves the input unchanged. Matching is case-insensitive, and a null
     * key keeps every parameter. The capacity assumes one removal; Math.max keeps it at 0 for an
     * empty input, since a capacity of -1 would be rejected. Example: parameters with keys a, B, c
     * and key "b" give a new list holding a and c.
     */
    public static List<PolicyActionParameter> removePolicyActionParameterFromTemplateKey(String templateKey, List<PolicyActionParameter> parameters) {

        List<PolicyActionParameter> list = new ArrayList<>(Math.max(parameters.size() - 1, 0));
        for (PolicyActionParameter policyActionParameter : parameters) {
            if (templateKey == null || !templateKey.equalsIgnoreCase(policyActionParameter.getTemplateKey())) {
                list.add(policyActionParameter);
            }
        }
        return list;
    }

    public static PolicyActionParameter createPolicyActionParameterFromTemplateKey(String templateKey, List<String> values) {
        PolicyActionParameter parameter = new PolicyActionParameter();
        parameter.setTemplateKey(templateKey);
        parameter.setValues(values);
        return parameter;
    }

    public static PolicyEnforcements createNewStageEnforcements(String stageKey) {
        return new PolicyEnforcements(stageKey);
    }

    /**
     * Adds the stage key of each enforcement block that references the action id. A stage appears
     * twice if two blocks with the same key both contain it.
     */
    public static List<String> getStageKeysFromPolicy(Policy policy, String policyActionID) {
        List<String> listOfstages = new ArrayList<>();
        policy.getPolicyEnforcements()
                .stream()
                .filter(policyEnforcement -> doesEnforcementContainsPolicyAction(policyEnforcement, policyActionID))
                .forEach(policyEnforcement -> listOfstages.add(policyEnforcement.getStageKey()));

        return listOfstages;
    }

    /**
     * policyActionID must be non-null because equals is called on it; enforcements with a null
     * object id simply do not match.
     */
    public static boolean doesEnforcementContainsPolicyAction(PolicyEnforcements policyEnforcement, String policyActionID) {
        Stream<Enforcement> policyActions = policyEnforcement.getEnforcements().stream().filter(enforcement -> policyActionID.equals(enforcement.getEnforcementObjectId()));
        return policyActions.findAny().isPresent();

    }

    /**
     * Collects every value of every parameter of the first "entryProtocolPolicy" action found in
     * the "transport" stage of the API's policies. If none is found the result is empty, and the
     * error is logged only when a logger is passed.
     */
    public static ArrayList<String> getTransports(GatewayAPI api, PGLogger logger) {
        ArrayList<String> transports = new ArrayList<>();

        PolicyAction policyAction = getPolicyActionFromAPI(api, "entryProtocolPolicy", "transport");
        if (policyAction != null) {
            for (PolicyActionParameter param : policyAction.getParameters()) {
                transports.addAll(param.getValues());
            }
        } else {
            if (logger != null) {
                logger.error("0001.0077", new Object[]{api.getId()});
            }
        }
        return transports;
    }

    public static ArrayList<String> getTransports(GatewayAPI api) {
        return getTransports(api, null);
    }

    /**
     * Unlike getTransports, this does not stop at the first match: it adds transport values from
     * every global policy returned for the API that has an "entryProtocolPolicy" action in the
     * "transport" stage. Nothing is logged when none is found.
     */
    public static ArrayList<String> getGlobalTransports(GatewayAPI api) {
        ArrayList<String> transports = new ArrayList<>();
        PolicyManager policyManager = (PolicyManager)(BeanConfigUtil.getInstance()).getBean("policyManager");
        List<Policy> policies = policyManager.getGlobalPoliciesForAPI(api.getId(),true);
        for (Policy policy : policies) {
            PolicyAction policyAction = getPolicyActionFromPolicy(policy, "entryProtocolPolicy", "transport");
            if (policyAction != null) {
                for (PolicyActionParameter param : policyAction.getParameters()) {
                    transports.addAll(param.getValues());
                }
            }

        }
        return transports;
    }

    /**
     * Walks the API's policy ids in order and returns the first match. An id missing from the
     * policy store is looked up as a runtime policy instead. Returns null when no policy yields a
     * matching action.
     */
    public static PolicyAction getPolicyActionFromAPI (GatewayAPI api, String policyActionTemplateKey, String stageKey) {
        PolicyManager policyManager = (PolicyManager)(BeanConfigUtil.getInstance()).getBean("policyManager");
        PolicyAction policyActionToReturn = null;
        for (String policyId: api.getPolicies()) {
            Policy policy = policyManager.getPolicy(policyId);
            if (policy != null) {
                policyActionToReturn = getPolicyAction(policyActionTemplateKey, stageKey, policyManager, policy);
            } else { //policy not found in the store, so look it up in the runtime policies
                policyActionToReturn = getPolicyActionFromRuntime(policyActionTemplateKey, stageKey, policyId);
            }

            if (null != policyActionToReturn) {
                return policyActionToReturn;
            }
        }
        return null;
    }

    /**
     * Only enforcement blocks whose stage key equals stageKey are searched. Each referenced id is
     * resolved through the policy manager, and ids that resolve to nothing are skipped. stageKey
     * must be non-null.
     */
    private static PolicyAction getPolicyAction(String policyActionTemplateKey, String stageKey, PolicyManager policyManager, Policy policy) {
        for (PolicyEnforcements policyEnforcement: policy.getPolicyEnforcements()) {
            if (!stageKey.equals(policyEnforcement.getStageKey())) {
                continue;
            }

            for (Enforcement enforcemnt: policyEnforcement.getEnforcements()) {
                PolicyAction policyAction = policyManager.getPolicyAction(enforcemnt.getEnforcementObjectId());
                if (policyAction != null && policyActionTemplateKey.equals(policyAction.getTemplateKey())) {
                   return policyAction;
                }
            }
        }

        return null;
    }

    /**
     * The runtime policy's definition is cast to Policy, so this path assumes runtime policies
     * hold Policy definitions. The stage block is picked with the inherited stage helper before
     * the action is matched by template key.
     */
    private static PolicyAction getPolicyActionFromRuntime(String policyActionTemplateKey, String stageKey, String policyId) {
        IRuntimePolicyManager runtimePolicyManager = (IRuntimePolicyManager) (BeanConfigUtil.getInstance()).getBean("runtimePolicyManager");
        IPolicy runtimePolicy = runtimePolicyManager.getRuntimePolicy(policyId);
        if (runtimePolicy != null) {
            Policy policy = (Policy) runtimePolicy.getDefiniton();
            PolicyEnforcements stageEnforcementFromAPI = getStageEnforcementFromAPI(policy, stageKey);
            PolicyAction policyAction = RuntimePolicyUtils.getPolicyActionFromStage(stageEnforcementFromAPI, policyActionTemplateKey);
            if (policyAction != null) {
                return policyAction;
            }
        }
        return null;
    }

    /**
     * Always returns a new single-entry list.
     */
    public static List<InternationalizedString> getAsInternationalizedString(String name) {
        final InternationalizedString i18Name = new InternationalizedString();
        i18Name.setValue(name);
        // Stores the language code of English, "en", whatever the default locale is.
        i18Name.setLocale(Locale.ENGLISH.getLanguage());
        List<InternationalizedString> returnList = new ArrayList<>();
        returnList.add(i18Name);
        return returnList;
    }

    public static IAPIPolicyAssociationStore getAPIPolicyAssociationStore(){
        return (IAPIPolicyAssociationStore) BeanConfigUtil.getInstance().getBean("apiPolicyAssociationStore");
    }

    public static IRuntimePolicyManager getRuntimePolicyManager(){
        return (IRuntimePolicyManager) BeanConfigUtil.getInstance().getBean("runtimePolicyManager");
    }

    public static PolicyManager getPolicyManager() {
        return (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
    }

    /**
     * Runs on the way into storage. For each leaf SECURESTRING parameter with at least one value,
     * the first value is handed to addToPassman under a handle built from the action id and
     * template key. The parameter's values are then replaced by one value: whatever the masked
     * reader returns for that handle, so values after the first are dropped. Nested parameters
     * recurse with the same flat template map and action id. Leaves with an unknown or ignored
     * template key are left untouched.
     */
    public static void handleSecureStringsStorage(List<PolicyActionParameter> parameters, Map<String, PolicyActionParameterTemplate> parametersMap, String policyActionId) throws Exception {
        for (PolicyActionParameter parameter : parameters) {
            if (parameter.getParameters()==null) {
                String templateKey = parameter.getTemplateKey();
                PolicyActionParametersType type = getPolicyActionParametersType(parametersMap, templateKey);
                if (type == PolicyActionParametersType.SECURESTRING) {
                    List<String> values = parameter.getValues();
                    if (CollectionUtils.neitherNullNorEmpty(values)) {
                        String passManKey = Utils.getPasswordHandle(policyActionId,templateKey);
                        addToPassman(values.get(0), passManKey);
                        parameter.setValues(Arrays.asList(maskedPwdReader.readSecret(passManKey)));
                    }
                }
            } else {
                handleSecureStringsStorage(parameter.getParameters(), parametersMap, policyActionId);
            }
        }
    }

    /**
     * The fixed mask literal means "unchanged", so nothing is written and the secret already
     * stored under the key stays. Any other value must be valid Base64; it is decoded to text
     * using the gateway charset before being stored. Invalid Base64 makes the decoder throw.
     */
    public static void addToPassman(String password, String passManKey) throws Exception {
        if (! "********************************".equals(password)) {
            String secureValue = new String(Base64.getDecoder().decode(password), Utils.getAPIGatewayCharsetEncoding());
            passmanStoreWriter.storeSecret(secureValue, passManKey);
        }
    }

    /**
     * Reverse of handleSecureStringsStorage. Each SECURESTRING leaf gets a single value: the
     * value read from the store, Base64 encoded unless it is the mask string, which is kept as is.
     * This happens even when the parameter had no values
     * before. Nested parameters are handled recursively with the same action id.
     */
    public static void handleSecureStringsRetrieval(List<PolicyActionParameter> parameters, Map<String, PolicyActionParameterTemplate> parametersMap, String policyActionId) throws Exception {
        for (PolicyActionParameter parameter : parameters) {
            if (parameter.getParameters() == null) {
                String templateKey = parameter.getTemplateKey();
                PolicyActionParametersType type = getPolicyActionParametersType(parametersMap, templateKey);
                if (type == PolicyActionParametersType.SECURESTRING) {
                    String passManKey = Utils.getPasswordHandle(policyActionId,templateKey);
                    String plainSecret = retriveFromPassman(passManKey);
                    if ("********************************".equals(plainSecret)) {
                        parameter.setValues(Collections.singletonList(plainSecret));
                    } else {
                        parameter.setValues(Collections.singletonList(CoreUtils.base64EncodeToString(plainSecret)));
                    }
                }
            } else {
                handleSecureStringsRetrieval(parameter.getParameters(), parametersMap, policyActionId);
            }
        }
    }

    /**
     * Returns null both for ignored keys and for keys missing from the template map. Only the
     * missing case is logged. Callers treat null as "not a secure string".
     */
    public static PolicyActionParametersType getPolicyActionParametersType(Map<String, PolicyActionParameterTemplate> parametersMap, String templateKey) {
        if (ignoredTemplateKeys.contains(templateKey)) {
            return null;
        }

        PolicyActionParameterTemplate policyActionParameterTemplate = parametersMap.get(templateKey);
        if (policyActionParameterTemplate == null) {
            logger.errorString("Invalid policyAction templateKey parameter detected: " + templateKey);
            return null;
        }

        return policyActionParameterTemplate.getType();
    }

    /**
     * Reads through the masked reader, so the result can be the mask literal rather than the
     * secret; handleSecureStringsRetrieval checks for that case.
     */
    public static String retriveFromPassman(String passManKey) throws Exception {
    	return maskedPwdReader.readSecret(passManKey);
    }

    /**
     * A null list is a no-op. For each API, its definition type is mapped to a ServiceType and the
     * matching runtime service is fetched; APIs without one are skipped. An
     * EffectivePolicyException is logged and the loop continues with the next API, while other
     * exceptions stop it.
     */
    public static void updateRunTimePolicyActionsForAPIs(List<GatewayAPI> apiList) {
        if (apiList != null)
            apiList.stream().forEach(api -> {
                ServiceType apiType = ServiceType.fromString(api.getApiDefinition().getType());
                Service service = getAPIManager().getRuntimeServiceProvider().getService(api.getId(), apiType);
                if (service != null) {
                    try {
                        getRuntimePolicyEnforcer().handleRunTimePolicyAssociation(service);
                    } catch (EffectivePolicyException e) {
                        logger.error("0002.9999", e);
                    }
                }
            });
    }

    private static APIManager getAPIManager() {
        return (APIManager) (BeanConfigUtil.getInstance()).getBean("apiManager");
    }

    private static IPolicyRuntimeEnforcer getRuntimePolicyEnforcer() {
        return (IPolicyRuntimeEnforcer) (BeanConfigUtil.getInstance()).getBean("runtimePolicyEnforcer");
    }

    /**
     * Returns a list with at most one element: the first value of the first parameter whose key
     * matches case-insensitively. It is empty when no key matches. The matching parameter is
     * expected to hold at least one value, and every parameter must have a non-null template key.
     */
    public static List<String> getPolicyParameterValue(Policy policy, String templatekey) {
        List<String> values = new ArrayList<>();
        List<PolicyActionParameter> parameters = policy.getParameters();
        for (PolicyActionParameter parameter : parameters) {
            if (parameter.getTemplateKey().equalsIgnoreCase(templatekey)) {
                values.add(parameter.getValues().get(0));
                return values;
            }
        }
        return values;
    }

    /**
     * Mutates the policy in place and returns the same instance. Only the first case-insensitive
     * match is updated, and the given list becomes that parameter's values as is. If no key
     * matches, the policy comes back unchanged.
     */
    public static Policy updatePolicyParamterValue(Policy policy, String templatekey, List<String> values) {
        List<PolicyActionParameter> parameters = policy.getParameters();
        for (PolicyActionParameter parameter : parameters) {
            if (parameter.getTemplateKey().equalsIgnoreCase(templatekey)) {
                parameter.setValues(values);
                return policy;
            }
        }
        return policy;
    }

    /**
     * Pure delegation to EnforcementUtils, with the same arguments in the same order.
     */
    public static EnforcementValidationMessage getEffectivePolicyExceptionDetail(GatewayAPI api,
                                                                                 EnforcementValidationMessage error, String pathKey, String operationKey, Map<String, List<PolicyAction>> effectivePolicyMap, EffectivePolicyException ex, EnforcementValidationError.ErrorType typeOfException,
                                                                                 String conflictTemplateId, boolean isSameStage){
        return EnforcementUtils.getEffectivePolicyExceptionDetail(api, error, pathKey, operationKey, effectivePolicyMap, ex, typeOfException, conflictTemplateId, isSameStage);
    }

    /**
     * Builds a new stage block that references only this action's id.
     */
    public static PolicyEnforcements createPolicyEnforcement(String stageKey, PolicyAction policyAction) {
        PolicyEnforcements returnEnforcements = createNewStageEnforcements(stageKey);
        Enforcement enforcement = createNewEnforcement(policyAction.getId());
        returnEnforcements.getEnforcements().add(enforcement);
        return returnEnforcements;
    }

    /**
     * Appends the action's id to the first existing block whose stage key equals the action's
     * stage key. If no block matches, it adds a new block for that stage. A null enforcement list
     * is replaced by an empty one first. Existing blocks must have non-null stage keys because
     * equals is called on them.
     */
    public static void addPolicyActionToPolicy(final PolicyAction policyAction, final Policy policy) {
        if (policy == null) {
            throw new IllegalArgumentException("Not able to add policy action to policy. Policy is null");
        }

        if (policyAction == null) {
            throw new IllegalArgumentException("Not able to add policy action to policy. Policy Action is null");
        }

        if (policy.getPolicyEnforcements() == null) {
            policy.setPolicyEnforcements(new ArrayList<>());
        }

        final Optional<PolicyEnforcements> enforcements = policy.getPolicyEnforcements().stream()
                .filter(enforcement -> enforcement.getStageKey().equals(policyAction.getStageKey())).findFirst();
        if (enforcements.isPresent()) {
            enforcements.get().getEnforcements().add(createNewEnforcement(policyAction.getId()));
        } else {
            policy.getPolicyEnforcements().add(createPolicyEnforcement(policyAction.getStageKey(), policyAction));
        }
    }

    /**
     * Queries the policy-action repository for records whose nested parameter values equal the
     * name exactly. Only the id and templateKey fields are fetched.
     */
    public static Set<String> getLMTPolicyActionIdsBasedOnCustomDestinationName(String customDestinationName) {

        SearchManager mgr = (SearchManager) BeanConfigUtil.getInstance().getBean("searchManager");
        SearchFactory.TYPES[] types = new SearchFactory.TYPES[]{SearchFactory.TYPES.POLICY_ACTION};
        IGatewayRepository gatewayRepository = mgr.getSearchFactory().getGatewayRepository(types[0]);

        GatewayQuery.KeyValueQuery.KeyValueQueryBuilder keyValueQueryBuilder = (GatewayQuery.KeyValueQuery.KeyValueQueryBuilder) new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(new GatewayQuery.EqualsQuery())
                .withValue(customDestinationName).withKey("parameters.parameters.values");


        GatewayQuery.RootQuery<Object> query = new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(keyValueQueryBuilder.build())
                .includeField("id")
                .includeField("templateKey")
                .build();


        // The result is treated as a List of GatewayEntity. Null and empty results both give an
        // empty set, and the set removes duplicate entity ids.
        Object searchResult = gatewayRepository.findRecords(query);
        if (searchResult == null) {
            return new HashSet<>();
        }

        List matchingObjects = (List)searchResult;
        if (matchingObjects == null || matchingObjects.isEmpty())
            return new HashSet<>();

        Set<String> ids = new HashSet<>();
        for (Object matchingObject : matchingObjects) {
            ids.add(((GatewayEntity)matchingObject).getEntityId());
        }

        return ids;
    }


    /**
     * Returns the first value of a parameter keyed "customDestinationName" (case-insensitive), or
     * an empty string when there is no such parameter or it has no values. Each parameter must
     * have a non-null template key.
     */
    public static String getCustomDestinationName(List<PolicyActionParameter> policyActionParameters) {
        final List<String> values = policyActionParameters.stream()
                .filter(policyActionParameter -> policyActionParameter.getTemplateKey().equalsIgnoreCase("customDestinationName"))
                .map(PolicyActionParameter::getValues)
                .findAny()
                .orElse(new ArrayList<>());

        if (values.isEmpty()) {
            return "";
        }

        return values.get(0);
    }

}
