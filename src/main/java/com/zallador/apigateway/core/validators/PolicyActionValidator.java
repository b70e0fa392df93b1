/*
 * Checks a policy action against the parameter templates in the policy template store and throws
 * on the first rule it breaks, usually a PolicyValidationException but a BadRequestException for
 * some custom-destination cases. validate drives the pass in this order: custom-destination
 * checks, template lookup, a recursive walk over the parameter tree, then the missing-required,
 * mutual-exclusion and warning steps. The walk type-checks values, enforces allowed values and
 * alias references, and ticks off keys in the shared requiredParameters list. The action is also
 * changed along the way: it takes the template's names, a custom destination may get a fresh UUID
 * id, a discovery parameter may gain braces, and a warning message may be set.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.policy.template.PolicyActionParameterTemplate;
import com.zallador.apigateway.api.model.policy.template.PolicyActionParametersType;
import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;
import com.zallador.apigateway.api.model.policy.template.PossibleValue;
import com.zallador.apigateway.api.util.InternationalizedStringUtil;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.policy.PolicyParameterTypeChecker;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.PolicyValidationException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.variables.transformation.TupleConfiguration;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.policy.IPolicyManager;
import com.zallador.pg.policy.IPolicyTemplatesStore;
import com.zallador.pg.utils.BaseUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class PolicyActionValidator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyActionValidator.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    private IPolicyTemplatesStore templateStore;
    private IAliasManager aliasManager;

    private IPolicyManager policyManager;
    /**
     * Pulls the three collaborators from the bean registry by name, so the registry must be set up
     * before an instance is built; setTemplateStore can replace the store afterwards.
     */
    public PolicyActionValidator() {
        templateStore = (IPolicyTemplatesStore) BeanConfigUtil.getInstance().getBean("policyTemplatesStore");
        aliasManager = (IAliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        policyManager = (IPolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
    }

    private static final List<ParameterCheck> paramCheck;
    /**
     * Template keys whose parameters skip only the possible-values check in
     * validateChildParameter; type and alias checks still apply to them.
     */
    private static final List<String> IS_LMT_PolicyAction = new ArrayList<>();
    /**
     * Anchored 8-4-4-4-12 hexadecimal UUID form; validateCustomDestination replaces any action id
     * that does not match it.
     */
    private static final String CUSTOM_DESTINATION_ID_REGEX = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$";
    /**
     * One or more letters, digits, underscores, hyphens or spaces; because it is anchored, find()
     * acts as a whole-string match, e.g. "dest 1" passes and "dest.1" fails.
     */
    private static final String CUSTOM_DESTINATION_NAME_REGEX = "^[a-zA-Z0-9_\\- ]+$";
    private static final Pattern pattern = Pattern.compile(CUSTOM_DESTINATION_NAME_REGEX);
    private static final Pattern idPattern = Pattern.compile(CUSTOM_DESTINATION_ID_REGEX);

    static {

        // LMT policy actions ignore possible values of parameters
        IS_LMT_PolicyAction.add("logInvocation");
        IS_LMT_PolicyAction.add("monitorServicePerformance");
        IS_LMT_PolicyAction.add("monitorSLA");
        IS_LMT_PolicyAction.add("throttle");

        // For both invoke templates, invokeISService and esbAlias form one pair: at least one must
        // have a value (validateNonEmptyParameters) and not both
        // (validateMutuallyExclusiveParameters).
        paramCheck = new ArrayList<>();
        paramCheck.add(new ParameterCheck("requestInvokeESB", "invokeISService", "esbAlias", true));
        paramCheck.add(new ParameterCheck("responseInvokeESB", "invokeISService", "esbAlias", true));
    }

    /**
     * Linear search by action template key that returns the first matching entry, or null when the
     * template has no pair rule, which both callers treat as nothing to check.
     */
    private static ParameterCheck getParameterCheck(String templateId) {
        for (ParameterCheck p : paramCheck) {
            if (p.policyActionTemplateId.equals(templateId)) {
                return p;
            }
        }
        return null;
    }

    static class ParameterCheck {
        String policyActionTemplateId;
        String policyParameterTemplateId1;
        String policyParameterTemplateId2;
        boolean mutuallyExclusive;

        ParameterCheck(String policyActionTemplateId, String policyParameterTemplateId1,
                String policyParameterTemplateId2, boolean mutuallyExclusive) {
            this.policyActionTemplateId = policyActionTemplateId;
            this.policyParameterTemplateId1 = policyParameterTemplateId1;
            this.policyParameterTemplateId2 = policyParameterTemplateId2;
            this.mutuallyExclusive = mutuallyExclusive;
        }

        /**
         * True only when neither parameter of the pair carries a value; a parameter missing from
         * the action's top-level list counts as empty.
         */
        boolean isEmpty(PolicyAction action) {
            PolicyActionParameter param1 = ConvertorHelper.getPolicyParameter(this.policyParameterTemplateId1,
                    action.getParameters());
            PolicyActionParameter param2 = ConvertorHelper.getPolicyParameter(this.policyParameterTemplateId2,
                    action.getParameters());

            return this.checkEmptyParameter(param1) && this.checkEmptyParameter(param2);
        }

        /**
         * True only when both carry values; isEmpty and isAllValues are both false when exactly
         * one is filled, which is the accepted case.
         */
        boolean isAllValues(PolicyAction action) {
            PolicyActionParameter param1 = ConvertorHelper.getPolicyParameter(this.policyParameterTemplateId1,
                    action.getParameters());
            PolicyActionParameter param2 = ConvertorHelper.getPolicyParameter(this.policyParameterTemplateId2,
                    action.getParameters());

            return !this.checkEmptyParameter(param1) && !this.checkEmptyParameter(param2);
        }

        /**
         * Empty means absent, or having no child list and values that checkEmptyValues calls
         * empty; a parameter with a child list is never empty, whatever its values.
         */
        private boolean checkEmptyParameter(PolicyActionParameter param) {
            return param == null ? true : param.getParameters() == null && checkEmptyValues(param.getValues());
        }
    }

    private static List<AliasCheck> aliasCheck;

    static {
        // Parameter template keys whose values must name an existing alias of the paired type;
        // validateChildParameter reads this list.
        aliasCheck = new ArrayList<>();
        aliasCheck.add(new AliasCheck("esbAlias", AliasType.webmethods));
        aliasCheck.add(new AliasCheck("xsltAlias", AliasType.transformation));
    }

    private static AliasCheck getAliasCheck(String templateId) {
        for (AliasCheck a : aliasCheck) {
            if (a.policyParameterTemplateId.equals(templateId)) {
                return a;
            }
        }
        return null;
    }

    static class AliasCheck {
        String policyParameterTemplateId;
        AliasType type;

        AliasCheck(String policyParameterTemplateId, AliasType type) {
            this.policyParameterTemplateId = policyParameterTemplateId;
            this.type = type;
        }
    }

    /**
     * Working list for one validate call: it is refilled from the template's required keys, shrunk
     * as validateParameters meets each key and grown by validateNonEmptyParameters, and whatever
     * remains is reported as missing.
     */
    private List<String> requiredParameters = null;

    /**
     * Returns false for a null action and true when every check passes; all failures are thrown,
     * not returned. isUpdate matters only for custom destinations.
     */
    public boolean validate(PolicyAction action, boolean isUpdate) throws PolicyValidationException {
        if (action == null) {
            return false;
        }

        String templateKey = action.getTemplateKey();
        
        // Runs before the template lookup, so it may already have replaced the action's id, which
        // later error messages fall back to when the action has no display name.
        if ("customDestination".equalsIgnoreCase(templateKey)) {
        	validateCustomDestination(action, isUpdate);
        }
        
        // A null map means the store has no template for this key, so the action is rejected
        // before the template itself is read.
        Map<String, PolicyActionParameterTemplate> parametersMap = templateStore.getParametersMap(templateKey);
        if (parametersMap == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0002.0008", action.getTemplateKey());
            throw getPolicyValidationException(msg.getMessage(), action);
        }

        PolicyActionTemplate policyActionTemplate = templateStore.getPolicyActionTemplateWithKey(templateKey);

        // Overwrites whatever names the caller supplied with the template's names.
        action.setNames(policyActionTemplate.getNames());

        // Copied into a new list so the removals and additions below never touch the list the
        // template returned.
        requiredParameters = new ArrayList<>(policyActionTemplate.getRequiredParametersKeys());

        // Without parameters nothing is removed and the pair rule is skipped, so a template with
        // any required key fails just below.
        if (action.getParameters() != null) {
            validateParameters(action, action.getParameters(), parametersMap);
            validateNonEmptyParameters(templateKey, action);
        }

        if (!requiredParameters.isEmpty()) {
            // Keys are joined with a trailing comma, e.g. [a, b] gives "a,b,", unlike
            // validateParentParameter, which joins with ", ".
            StringBuilder missingChild = new StringBuilder();
            requiredParameters.stream().forEach(key -> missingChild.append(key).append(","));

            LocalizedMessage msg = LOG_RES.newMessage("0002.0010", missingChild.toString());
            throw getPolicyValidationException(msg.getMessage(), action);
        }

        // Reached only when nothing required is missing; throws if both parameters of the pair
        // carry values.
        validateMutuallyExclusiveParameters(templateKey, action);
        // Only sets a non-fatal message on the action and never changes the result.
        validateAndAddWarning(action);
        
        return true;
    }

    
    /**
     * Validates custom destination name: should not be null and should not contain special characters 
     * 
     * @param action
     * @param isUpdate
     * @throws PolicyValidationException 
     */
    private void validateCustomDestination(PolicyAction action, boolean isUpdate) throws PolicyValidationException {
    	 // An id not in UUID form, e.g. "dest-1", is replaced by a fresh random UUID, and the
    	 // action keeps that id even if a later check throws.
    	 Matcher uuidMatcher = idPattern.matcher(action.getId());
         
         if(!uuidMatcher.find()) {
             UUID customDestinationID = UUID.randomUUID();
             action.setId(customDestinationID.toString());
         }
         
      	String customDestinationName = PolicyUtils.getCustomDestinationName(action.getParameters());
      	
      	// A blank name is rejected with a BadRequestException, while a badly formed name below
      	// gets a PolicyValidationException.
      	if (StringUtils.isBlank(customDestinationName)) {
          	LocalizedMessage msg = LOG_RES.newMessage("0002.0129");
          	throw new BadRequestException(msg.getMessage());
      	}
      	
      	Matcher matcher = pattern.matcher(customDestinationName);
      	
      	if (!matcher.find()) {
      		LocalizedMessage msg = LOG_RES.newMessage("0002.0130");
      		throw getPolicyValidationException(msg.getMessage(), action);
         
      	} 
      	
      	// On update the name may not change: it is compared case-insensitively with the stored
      	// action's name, and the comparison is skipped when no stored action has this id.
      	if (isUpdate) {
      		//LOAD old action from DB and verify the name is the same
      		
      		PolicyAction existingPolicyAction = this.policyManager.getPolicyAction(action.getId());
      		
      		if (existingPolicyAction != null) {
	            if (!customDestinationName.equalsIgnoreCase(PolicyUtils.getCustomDestinationName(existingPolicyAction.getParameters()))) {
	            	LocalizedMessage msg = LOG_RES.newMessage("0002.0132");
	            	throw new BadRequestException(msg.getMessage());
	            }	
      		}
      		
      	} else {
      		// check if name already exist 
      		List<PolicyAction> customDestinations = BaseUtils.getCustomDestinations();
  			
  			// On create the name must be new: the customDestinationName parameters of all existing
  			// custom destinations are gathered and each one's first value is compared
  			// case-insensitively, e.g. "Orders" clashes with an existing "orders".
  			List<PolicyActionParameter> policyActionParameterList = customDestinations.stream()
  					.flatMap(pa -> pa.getParameters().stream()).filter(
  							pap -> pap.getTemplateKey().equalsIgnoreCase("customDestinationName"))
  					.collect(Collectors.toList());

  			if (policyActionParameterList.stream().anyMatch(
  					pap -> pap.getValues().get(0).equalsIgnoreCase(customDestinationName))) {
  				// Thrown directly, so unlike most errors here it has no action-name prefix from
  				// getPolicyValidationException.
  				LocalizedMessage msg = LOG_RES.newMessage("0002.0123");
  				throw new PolicyValidationException(msg.getMessage());
  			}
      	}
    }
    
    /**
     * Only customPolicy actions get a validation message, and for them it is always overwritten,
     * with null when nothing warns.
     */
    private void validateAndAddWarning(PolicyAction action) {
        if ("customPolicy".equals(action.getTemplateKey())) {
            action.setValidationMessage(validateCustomVariablesWarning(action));
        }
    }

    /**
     * Returns a warning listing custom variables whose names equal a simple alias name, or null.
     * Variables come from the customVariable tuples of the customVariables parameter as
     * variable-to-value pairs; e.g. variables x and y with a simple alias x give a message naming
     * "x".
     */
    private String validateCustomVariablesWarning(PolicyAction action) {
        PolicyActionParameter customVariables = ConvertorHelper
                .getPolicyParameter("customVariables", action.getParameters());
        if (customVariables != null && customVariables.getParameters() != null) {
            List<String> simpleAliases = this.aliasManager.getAliasByType(AliasType.simple).stream()
                    .map(alias -> alias.getName()).collect(Collectors.toList());
            Map<String, String> customVariablesMap = (new TupleConfiguration.Builder())
                    .getTuples(customVariables, "customVariable", "variable", "value");

            StringBuilder sb = new StringBuilder();
            boolean isWarn = false;
            for (String variable : customVariablesMap.keySet()) {
                if (simpleAliases.contains(variable)) {
                    sb.append(variable);
                    sb.append(",");
                    isWarn = true;
                }
            }

            if (isWarn) {
                String warnList = sb.toString();
                // Drops the trailing comma; isWarn guarantees at least one name was appended, so
                // the string is never empty here.
                warnList = warnList.substring(0, warnList.length() - 1);
                return LOG_RES.newMessage("0002.0126", warnList).getMessage();
            }
        }
        return null;
    }

    /**
     * When neither parameter of the pair has a value, only the first key is added as required, so
     * validate reports that one as missing and never names the second.
     */
    private void validateNonEmptyParameters(String templateKey, PolicyAction action) {
        ParameterCheck p = getParameterCheck(templateKey);
        if (p != null && p.isEmpty(action)) {
            requiredParameters.add(p.policyParameterTemplateId1);
        }
    }

    private void validateMutuallyExclusiveParameters(String templateKey, PolicyAction action)
            throws PolicyValidationException {
        ParameterCheck p = getParameterCheck(templateKey);
        if (p != null && p.isAllValues(action)) {
            LocalizedMessage msg = LOG_RES.newMessage("0001.0065", p.policyParameterTemplateId1,
                    p.policyParameterTemplateId2);
            throw getPolicyValidationException(msg.getMessage(), action);
        }

    }

    /**
     * Walks the parameter tree depth first using the same flat template map at every level, so
     * child keys are looked up alongside top-level ones. A parameter with no child list gets value
     * checks; a parent gets its required children checked and is then recursed into. Each key seen
     * at any depth is removed from requiredParameters.
     */
    private void validateParameters(PolicyAction action, List<PolicyActionParameter> parameters,
            Map<String, PolicyActionParameterTemplate> parametersMap) throws PolicyValidationException {
        for (PolicyActionParameter param : parameters) {
            String templateKey = param.getTemplateKey();
            PolicyActionParameterTemplate policyActionParameterTemplate = parametersMap.get(templateKey);
            // Parameters keyed "ids" in any case skip every check and are not ticked off as
            // required.
            if ("ids".equalsIgnoreCase(templateKey)) {
                continue;
            }

            // Any other key missing from the template map rejects the whole action.
            if (policyActionParameterTemplate == null) {
                LocalizedMessage msg = LOG_RES.newMessage("0002.0009", templateKey);
                throw getPolicyValidationException(msg.getMessage(), action);
            }

            if (param.getParameters() == null) {
                validateChildParameter(action, param, policyActionParameterTemplate);
            } else {
                validateParentParameter(action, param, policyActionParameterTemplate);
                validateParameters(action, param.getParameters(), parametersMap);
            }

            // The first value of endpointUri is checked against the sibling parameters at this
            // same level, after its own value checks.
            if ("endpointUri".equals(templateKey)) {
                validateServiceRegistryUri(param.getValues().get(0), parameters);
            }

            // List.remove drops one occurrence per parameter, so a key listed twice as required
            // must appear twice.
            this.requiredParameters.remove(param.getTemplateKey());
        } // for param: parameters
    }

    /**
     * Checks only that each required child key is present; child values are checked later by the
     * recursive validateParameters. Missing keys are joined with ", ", e.g. "a, b".
     */
    private void validateParentParameter(PolicyAction action, PolicyActionParameter param,
            PolicyActionParameterTemplate policyActionParameterTemplate) throws PolicyValidationException {
        List<PolicyActionParameter> parameters = param.getParameters();
        List<String> requiredChildParameterKeys = new ArrayList<>(
                policyActionParameterTemplate.getRequiredChildParameterKeys());

        for (PolicyActionParameter child : parameters) {
            requiredChildParameterKeys.remove(child.getTemplateKey());
        }

        if (!requiredChildParameterKeys.isEmpty()) {
            String missingChild = requiredChildParameterKeys.stream().collect(Collectors.joining(", "));

            LocalizedMessage msg = LOG_RES.newMessage("0002.0010", missingChild);
            throw getPolicyValidationException(msg.getMessage(), action);
        }
    }

    /**
     * Checks run in order: required and non-empty, a single value unless the template is an array,
     * each value's type, allowed values outside the LMT actions, then alias existence; the first
     * failure throws.
     */
    private void validateChildParameter(PolicyAction action, PolicyActionParameter param,
            PolicyActionParameterTemplate policyActionParameterTemplate) throws PolicyValidationException {
        List<String> values = param.getValues();

        // A required parameter fails when its list is null or empty, or when any entry is null or
        // empty.
        if (policyActionParameterTemplate.getIsRequired() && checkEmptyValues(values)) {
            LocalizedMessage msg = LOG_RES.newMessage("0002.0011", getName(policyActionParameterTemplate));
            throw getPolicyValidationException(msg.getMessage(), action);
        }

        // A non-required parameter with no value list passes with no further checks; an empty list
        // continues but passes the loops trivially.
        if (values == null) {
            return;
        }

        if (!policyActionParameterTemplate.getIsArray() && values.size() > 1) {
            LocalizedMessage msg = LOG_RES.newMessage("0002.0012", getName(policyActionParameterTemplate));
            throw getPolicyValidationException(msg.getMessage(), action);
        }

        PolicyActionParametersType type = policyActionParameterTemplate.getType();

        for (String value : values) {
            if (!checkType(value, type)) {

                // ESB-typed values get their own message naming the value, while other types
                // report the parameter name and the type.
                if (type.equals(PolicyActionParametersType.ESB)) {
                    LocalizedMessage msg = LOG_RES.newMessage("0002.0114", value);
                
                    throw getPolicyValidationException(msg.getMessage(), action);
                } else {
                    LocalizedMessage msg = LOG_RES.newMessage("0002.0013", getName(policyActionParameterTemplate),
                            type.name());
                    throw getPolicyValidationException(msg.getMessage(), action);
                }

            }
        }

        // Each value must equal one PossibleValue exactly, case included; the error lists all
        // allowed values with a trailing comma, e.g. "on,off,".
        if (!IS_LMT_PolicyAction.contains(action.getTemplateKey())) {
            if (policyActionParameterTemplate.getPossibleValues() != null) {
                for (String value : values) {
                    Stream<PossibleValue> possibleValueStream = policyActionParameterTemplate.getPossibleValues()
                            .stream().filter(candidate -> candidate.getValue().equals(value));

                    if (possibleValueStream.count() < 1) {
                        // value does not exist in possible values.
                        StringBuilder possibleVals = new StringBuilder();
                        for (PossibleValue possibleValue : policyActionParameterTemplate.getPossibleValues()) {
                            possibleVals.append(possibleValue.getValue()).append(',');
                        }

                        LocalizedMessage msg = LOG_RES.newMessage("0002.0014", getName(policyActionParameterTemplate),
                                possibleVals);
                        throw getPolicyValidationException(msg.getMessage(), action);
                    }
                }
            }
        }

        // The alias rule is chosen by the parameter template's key, and each value must translate
        // to an alias of the mapped type, otherwise the action is rejected.
        AliasCheck aliasCheck = getAliasCheck(policyActionParameterTemplate.getTemplateKey());

        if (aliasCheck != null) {
            for (String value : values) {
                if ((((AliasManager) aliasManager).translateAlias(value,
                        aliasCheck.type)) == null) {
                    LocalizedMessage msg = LOG_RES.newMessage("0002.0101",
                            getName(policyActionParameterTemplate), value);
                    throw getPolicyValidationException(msg.getMessage(), action);

                }
            }
        }

    }

    private void validateServiceRegistryUri(String endpointUri, List<PolicyActionParameter> siblingParams)
            throws PolicyValidationException {
        List<String> matches = new ArrayList<>();
        // The non-greedy group makes "${a}/${b}" yield "a" and "b" rather than one match spanning
        // both.
        Matcher m = Pattern.compile("\\$\\{(.*?)\\}").matcher(endpointUri);
        while (m.find()) {
            matches.add(m.group(1));
        }

        String serviceDiscoveryParameter = null;
        for (String match : matches) {
            Alias alias = this.aliasManager.getAlias(match);
            if (alias != null && alias.getType().equals(AliasType.serviceRegistryAlias)) {
                // The scheme is checked only once a registry alias is found, so URIs with plain
                // aliases or no placeholders are not scheme-checked here.
                if (!endpointUri.startsWith("http://") && !endpointUri.startsWith("https://")) {
                    LocalizedMessage msg = LOG_RES.newMessage("0002.0109");
                    throw new PolicyValidationException(msg.getMessage());
                }

                ServiceRegistryModel serviceRegistry = (ServiceRegistryModel) alias;
                String discoveryPath = serviceRegistry.getDiscoveryInfo().getPath();
                // substringBetween takes the first {…} pair, e.g. "/services/{name}" gives "name";
                // a path without braces gives null, and the method returns early.
                serviceDiscoveryParameter = StringUtils.substringBetween(discoveryPath, "{", "}");
                break;
            }
        }

        if (serviceDiscoveryParameter == null) {
            return;
        }

        // Both forms are accepted: a value equal to "{name}" matches as is, while a bare "name" is
        // rewritten in place to "{name}", which changes the submitted action.
        String serviceDiscoveryParameterWithoutBraces = serviceDiscoveryParameter;
        serviceDiscoveryParameter = "{" + serviceDiscoveryParameter + "}";

        // are all service discovery parameters present?
        boolean isServiceDiscoveryParamFound = false;
        for (PolicyActionParameter param : siblingParams) {
            if ("serviceRegistryParameters".equals(param.getTemplateKey())) {
                List<PolicyActionParameter> discoveryEndpointParams = param.getParameters();

                // Only the first value of each "parameter" entry is compared, and the flag breaks
                // out of all three loops at the first match.
                for (PolicyActionParameter discoveryEndpointParam : discoveryEndpointParams) {
                    List<PolicyActionParameter> parameters = discoveryEndpointParam.getParameters();
                    for (PolicyActionParameter parameter : parameters) {
                        if (!parameter.getTemplateKey().equals("parameter")) {
                            continue;
                        }

                        if (serviceDiscoveryParameter.equals(parameter.getValues().get(0))) {
                            isServiceDiscoveryParamFound = true;
                            break;
                        } else if (serviceDiscoveryParameterWithoutBraces.equals(parameter.getValues().get(0))) {
                            // add braces

                            String value = parameter.getValues().get(0);
                            parameter.getValues().set(0, "{" + value + "}");
                            isServiceDiscoveryParamFound = true;
                            break;
                        }

                    }

                    if (isServiceDiscoveryParamFound) {
                        break;
                    }
                }
            }

            if (isServiceDiscoveryParamFound) {
                break;
            }
        }

        // Thrown without the action-name prefix and reports the braced form, e.g. "{name}".
        if (!isServiceDiscoveryParamFound) {
            LocalizedMessage msg = LOG_RES.newMessage("0002.0110", serviceDiscoveryParameter);
            throw new PolicyValidationException(msg.getMessage());
        }
    }

    /**
     * True for a null or empty list or when any entry is null or empty; e.g. ["a", ""] is empty
     * while [" "] is not.
     */
    private static boolean checkEmptyValues(List<String> values) {
        if (values == null || values.isEmpty()) {
            return true;
        }

        for (String value : values) {
            if (value == null || value.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    private boolean checkType(String value, PolicyActionParametersType type) {
        return PolicyParameterTypeChecker.isSameType(type, value);
    }

    public IPolicyTemplatesStore getTemplateStore() {
        return templateStore;
    }

    /**
     * Replaces the store taken from the bean registry for every later validate call on this
     * instance.
     */
    public void setTemplateStore(IPolicyTemplatesStore templateStore) {
        this.templateStore = templateStore;
    }

    /**
     * Display name of a parameter template in the JVM default locale, used in error messages.
     */
    private String getName(PolicyActionParameterTemplate template) {
        return InternationalizedStringUtil.getValue(template.getNames(), Locale.getDefault());
    }

    /**
     * Wraps a detail message with the action's default-locale name, or its id when that name is
     * null or empty, into message 0002.0007; callers throw the result.
     */
    private PolicyValidationException getPolicyValidationException(String errorMessage, PolicyAction action) {
        String displayName = action.getName(Locale.getDefault());
        if (displayName == null || displayName.isEmpty()) {
            displayName = action.getId();
        }
        Object[] args = { displayName, errorMessage };
        LocalizedMessage msg = LOG_RES.newMessage("0002.0007", args);
        return new PolicyValidationException(msg.getMessage());
    }

}
