/*
 * Wraps a PolicyAction so alias processing can read and rewrite its parameters without editing the
 * original parameter list. Identity, name, description and stage accessors delegate straight to
 * the wrapped action, while getParameters hands out a copy cloned on first use, which the
 * replacers then modify. getAliasNames walks the original parameter tree once and collects names
 * from alias-valued parameters and from ${...} references. Each reference is resolved through the
 * alias manager, with recursion into child aliases, and unknown names throw unless the parameter
 * template, the action template or the system-alias check tolerates them. The result is cached, so
 * later parameter edits do not change it.
 */
package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.alias.policyAction.IPolicyActionWrapper;
import com.zallador.pg.common.VariableUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Wrapper class for {@link PolicyAction} that implements {@link IAliasReplaceable} so the {@link PolicyAction} can
 * be used in alias processing.
 */
public class PolicyActionWrapper extends PolicyAction implements IPolicyActionWrapper {

	private static final long serialVersionUID = -360561939271325134L;
	/**
	 * The non-greedy group stops at the first closing brace, so "${a}x${b}" yields the names a and
	 * b separately; "${}" yields an empty name.
	 */
	private static final String VARIABLE_REGEX =  "\\$\\{(.*?)\\}";
	private static final Pattern pattern = Pattern.compile(VARIABLE_REGEX);
	private static final Set<String> ALIAS_PARAMETERS_TEMPLATES;
	private static final Set<String> SKIP_ALIAS_VALIDATION_FOR_POLICY_ACTION_TEMPLATES;
	private static final Set<String> SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES;
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(PolicyActionWrapper.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	


	/*
	 * Parameter templates whose values are alias names themselves.
	 */
	static {
		ALIAS_PARAMETERS_TEMPLATES = new HashSet<String>();
		// Values of these templates are taken verbatim as alias names, without regex scanning or a
		// manager lookup.
		ALIAS_PARAMETERS_TEMPLATES.add("esbAlias");
		ALIAS_PARAMETERS_TEMPLATES.add("xsltAlias");
	}
	
	/*
	 * Policy action templates for which unknown aliases in parameter values are not reported as errors.
	 */
	static {
		SKIP_ALIAS_VALIDATION_FOR_POLICY_ACTION_TEMPLATES = new HashSet<String>();
		SKIP_ALIAS_VALIDATION_FOR_POLICY_ACTION_TEMPLATES.add("requestTransformation");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_ACTION_TEMPLATES.add("responseTransformation");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_ACTION_TEMPLATES.add("customPolicy");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_ACTION_TEMPLATES.add("mashupAggregator");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_ACTION_TEMPLATES.add("mashupRouting");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_ACTION_TEMPLATES.add("conditionalErrorProcessing");
		
	}
	
	static {
		/*
		 * Parameter templates whose values may hold ${...} expressions that are not aliases.
		 * Unknown aliases are not reported for them; their values are validated as right-hand sides instead.
		 */
		
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES = new HashSet<String>();
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("endpointUri");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("dynEndpointUri");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("action");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("maskValue");
		
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("functionName");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("destinationQueueOrTopicName");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("replyToQueueOrTopicName");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("jmsPropertyKey");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("jmsPropertyValue");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("defaultAccept");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("defaultContentType");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("headerValue");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("headerValueNonRequired");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("parameterValue");
		
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("transformationVariable");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("transformationValue");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("transformationConditionValue");
		
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("mashupPathParamValue");
		SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.add("mashupQueryParamValue");
	} 
	
	/**
	 * Target of every delegating accessor, including equals and hashCode.
	 */
	private final PolicyAction policyAction;
	/**
	 * Working copy of the parameters; stays null until the first getParameters call unless
	 * setParameters supplies a list.
	 */
	private List<PolicyActionParameter> aliasParameters;
	/**
	 * Cached result of getAliasNames; it is filled once and never reset.
	 */
	private List<String> aliasNames;
	/**
	 * Transient, so it is not written during serialization; it is looked up in the constructor.
	 */
	private transient IAliasManager aliasManager;
	/**
	 * Computed once in the constructor; for example, a template key of customPolicy sets it to
	 * true and tolerates unknown aliases in every value.
	 */
	private boolean skipValidationForPolicyAction = false;
	
	public static PolicyActionWrapper getInstance(PolicyAction policyAction) {
		return new PolicyActionWrapper(policyAction);
	}

	public PolicyActionWrapper(PolicyAction policyAction) {
		this.policyAction = policyAction;
		if (policyAction != null) {
			String templateKey = policyAction.getTemplateKey();
			skipValidationForPolicyAction = SKIP_ALIAS_VALIDATION_FOR_POLICY_ACTION_TEMPLATES.contains(templateKey);
		}
		// Fetched by the bean name aliasManager on each construction.
		aliasManager = (IAliasManager)ConfigProvider.getInstance().getBeanProvider().getBean("aliasManager");
	}

    /**
     * Getter of the PolicyAction instance that corresponds to the provided wrapper object.
     *
     * @return the PolicyAction instance.
     */
	public PolicyAction getPolicyAction() {
		return policyAction;
	}

	/**
	 * Returns a copy of the wrapped policy action's parameters, created on first
	 * access, on which the alias replacement works.
	 */
	@Override
	public List<PolicyActionParameter> getParameters() {

		if (aliasParameters == null) {
			// Cloned only on the first call; later calls return the same list, so edits made by
			// successive replacers accumulate in it.
			aliasParameters = ConvertorHelper.clone(policyAction.getParameters());
		}
		return aliasParameters;
	}

	/**
	 * Replaces only the working list; the wrapped action's parameters stay as they are, and
	 * getParameters will not clone again.
	 */
	public void setParameters(List<PolicyActionParameter> aliasParameters) {

		this.aliasParameters = aliasParameters;
	}

    /**
     * Return whether any alias exists within this wrapper or not.
     *
     * @return true if any alias exists, false otherwise.
     */
	@Override
	public boolean isAliasPresent() {
		// Called for its side effect of filling the cache; it may throw the validation
		// RuntimeException.
		getAliasNames();
		return !aliasNames.isEmpty();
	}

    /**
     * Return names of all aliases used within this wrapper.
     *
     * @return A list of aliases.
     */
	@Override
	public List<String> getAliasNames() {
		
		if (aliasNames == null) {
			aliasNames = new ArrayList<String>();
			// The set removes duplicate names, so the list order follows HashSet iteration order,
			// not the order in which names appear.
			Set<String> set = new HashSet<String>();
			// Reads the wrapped action's original parameters, not the working copy, so
			// replacements done through getParameters do not alter the names found.
			for (PolicyActionParameter param : policyAction.getParameters()) {
				parseAliasNames(param, set);
			}
			aliasNames.addAll(set);
		}
		return aliasNames;
	}
	

	@Override
	public String getId() {
		return policyAction.getId();
	}

	@Override
	public void setId(String id) {
		policyAction.setId(id);
	}

	@Override
	public String getName(Locale locale) {
		return policyAction.getName(locale);
	}

	@Override
	public String getTemplateKey() {
		return policyAction.getTemplateKey();
	}

	@Override
	public void setTemplateKey(String templateKey) {
		policyAction.setTemplateKey(templateKey);
	}

	@Override
	public List<InternationalizedString> getNames() {
		return policyAction.getNames();
	}

	@Override
	public void setNames(List<InternationalizedString> names) {
		policyAction.setNames(names);
	}

	@Override
	public List<InternationalizedString> getDescriptions() {
		return policyAction.getDescriptions();
	}

	@Override
	public void setDescriptions(List<InternationalizedString> descriptions) {
		policyAction.setDescriptions(descriptions);
	}

	@Override
	public String getDescription(Locale locale) {
		return policyAction.getDescription(locale);
	}

	@Override
	public String getStageKey() {
		return policyAction.getStageKey();
	}

	@Override
	public void setStageKey(String stageKey) {
		policyAction.setStageKey(stageKey);
	}
	

	@Override
	public boolean equals(Object obj) {
		// Equality and hash code both come from the wrapped action, which keeps the two consistent
		// with each other.
		return policyAction.equals(obj);
	}

	@Override
	public int hashCode() {
		return policyAction.hashCode();
	}

	@Override
	public String toString() {
		return "PolicyAction [TemplateKey: " + policyAction.getTemplateKey() + ", Id: " + policyAction.getId() + "]";
	}
	
	private void parseAliasNames(PolicyActionParameter param, Set<String> aliases) {
		// Direct alias values are collected at every node, inner ones included, while ${...}
		// scanning happens only at leaves.
		checkDirectAliases(param, aliases);
		List<PolicyActionParameter> children = param.getParameters();
		if (CollectionUtils.eitherNullOrEmpty(children)) { // Recursion can end
			List<String> values = param.getValues();
			// True means unknown aliases are tolerated for this value and the value is also passed
			// to VariableUtils.validateRHS. For example, a headerValue leaf holding "${x}" does
			// not throw when x is unknown.
			boolean validateRHS = SKIP_ALIAS_VALIDATION_FOR_POLICY_PARAMETER_TEMPLATES.contains(param.getTemplateKey());
			if (CollectionUtils.neitherNullNorEmpty(values)) {
				for (String value : values) {
					parseAliasNames(value, aliases, validateRHS);
					if (validateRHS) {
						// Runs after the alias scan of the same value, so an alias error is raised
						// before any RHS check.
						VariableUtils.validateRHS(value);
					}
				}
			}
		} else { // Traverse the tree further
			for (PolicyActionParameter child : children) {
				parseAliasNames(child, aliases);
			}
		}
	}

	private void checkDirectAliases(PolicyActionParameter param, Set<String> aliases) {
		if (ALIAS_PARAMETERS_TEMPLATES.contains(param.getTemplateKey())) {
			List<String> values = param.getValues();
			if (CollectionUtils.neitherNullNorEmpty(values)) {
				aliases.addAll(values);
			}
		}
	}

	private void parseAliasNames(String value, Set<String> aliases, boolean skipValidationForParam) {
		// A null or empty value contributes nothing.
		if (StringUtils.isEmpty(value)) {
			return;
		}
		
		Matcher m = pattern.matcher(value);
		while (m.find()) {
			String aliasName = m.group(1);
			// A null result means the name is not a known alias.
			Alias alias = aliasManager.getAlias(aliasName);
			// Unknown aliases are tolerated for tolerant parameter or policy action templates and for system aliases
			boolean skipValidation = 
					skipValidationForParam
					|| skipValidationForPolicyAction
					|| VariableUtils.isSystemAlias(aliasName)
					; 
			
			if (alias != null) {
				// If the manager returns an alias whose name differs from the referenced text,
				// this counts as an error even when validation is being skipped.
				if (!aliasName.equals(alias.getName())) {
					throw new RuntimeException(LOG_RES.getLocalizedMessage("0004.0079", aliasName));
				}
				aliases.add(aliasName); // aliases is about alias names
				if (alias.containsChildAliases()) {
					// Each child entry is scanned for its own ${...} references. Parameter-level
					// tolerance is dropped for this recursion, but the action-template and
					// system-alias rules still apply.
					for (String childAlias : alias.collectChildAliases()) {
						parseAliasNames(childAlias, aliases, false);
					}
				}
			} else {
				// An unknown name that is not tolerated stops the scan with the same localized
				// message used for a name mismatch.
				if (!skipValidation) {
					throw new RuntimeException(LOG_RES.getLocalizedMessage("0004.0079", aliasName));
				}
			}
		}
	}
}
