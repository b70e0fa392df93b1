/*
 * Wraps a policy action so that its parameters can be edited on a cached copy, while name, id, key
 * and stage calls pass through to the wrapped action. It also gathers the names of the aliases the
 * action uses. Parameters whose template key names an alias give their values directly, and leaf
 * parameter values are scanned for ${...} references, which are checked against the alias manager
 * and followed into child aliases. The names are cached on first request. An unknown reference
 * that is not a system, dynamic, request or response variable raises a RuntimeException unless the
 * template key is mashupRouting.
 */
package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.pg.alias.IAliasReplaceable;
import com.zallador.pg.alias.policyAction.IPolicyActionWrapper;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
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
 * PolicyAction wrapper.
 */
public class PolicyActionWrapper extends PolicyAction implements IAliasReplaceable,
		IPolicyActionWrapper {

	/**
	 * The serial version UID for the PolicyAction.
	 */
	private static final long serialVersionUID = -360561939271325134L;

	/**
	 * The match is non-greedy, so "${a}-${b}" yields the two groups "a" and "b" rather than one
	 * group "a}-${b".
	 */
	private static final String ALIASNAME_REGEX = "\\$\\{(.*?)\\}";
	

	/**
	 * Values of parameters with these template keys are taken as alias names as they stand,
	 * without ${...} scanning.
	 */
	private static final Set<String> ALIAS_PARAMETERS_TEMPLATES = new HashSet<String>();
	static {
		ALIAS_PARAMETERS_TEMPLATES.add("esbAlias");
		ALIAS_PARAMETERS_TEMPLATES.add("xsltAlias");
	}

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			PolicyActionWrapper.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	private final PolicyAction policyAction;
	/**
	 * Stays null until getParameters clones the wrapped action's list or setParameters supplies
	 * one.
	 */
	private List<PolicyActionParameter> aliasParameters;
	/**
	 * Built once by getAliasNames from the wrapped action's original parameters, not from the
	 * edited copy.
	 */
	private List<String> aliasNames;
	private final Pattern pattern = Pattern.compile(ALIASNAME_REGEX);
	private transient AliasManager aliasManager;
	/**
	 * Set only in the constructor, so a later setTemplateKey does not change it.
	 */
	private boolean isMashup=false;

	public static PolicyActionWrapper getInstance(PolicyAction policyAction) {
		return new PolicyActionWrapper(policyAction);
	}

	/**
	 * A null action is accepted here, but the delegating methods dereference it.
	 */
	public PolicyActionWrapper(PolicyAction policyAction) {
		this.policyAction = policyAction;
    	if (policyAction != null && "mashupRouting".equals(policyAction.getTemplateKey())) {
    		isMashup=true;
    	}
		// The field is transient, so after deserialization it is looked up again when first needed.
		this.aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean(
				"aliasManager");
	}

	public PolicyAction getPolicyAction() {
		return policyAction;
	}

	@Override
	public List<PolicyActionParameter> getParameters() {
		if (aliasParameters == null) {
			aliasParameters = ConvertorHelper.clone(policyAction.getParameters());
		}
		return aliasParameters;
	}

	@Override
	public void setParameters(List<PolicyActionParameter> aliasParameters) {
		this.aliasParameters = aliasParameters;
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
	public List<String> getAliasNames() {
		if (aliasNames == null) {
			aliasNames = new ArrayList<String>();
			Set<String> set = new HashSet<String>();
			// Duplicates collapse in the set, so the order of the resulting list follows HashSet
			// iteration and is not fixed.
			for (PolicyActionParameter param : policyAction.getParameters()) {
				parseAliasNames(param, set);
			}
			aliasNames.addAll(set);
		}
		return aliasNames;
	}

	public boolean isAliasPresent() {
		// Fills the cache first, so this call can throw the same exception as getAliasNames.
		this.getAliasNames();
		return !this.aliasNames.isEmpty();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash code are those of the wrapped action, so a wrapper is matched by the
		// action's own rules.
		return policyAction.equals(obj);
	}

	@Override
	public int hashCode() {
		return policyAction.hashCode();
	}

	@Override
	public String toString() {
		return "PolicyAction [TemplateKey: " + policyAction.getTemplateKey() + ", Id: "
				+ policyAction.getId() + "]";
	}

	/**
	 * Collects alias names from the parameter, its nested parameters and,
	 * for leaf parameters, from their values.
	 */
	private void parseAliasNames(PolicyActionParameter param, Set<String> aliases) {
		checkDirectAliases(param, aliases);
		List<PolicyActionParameter> children = param.getParameters();
		// Values are scanned only on leaf parameters. A parameter with children has its own values
		// used only by the direct-alias check above.
		if (CollectionUtils.eitherNullOrEmpty(children)) {
			List<String> values = param.getValues();
			if (CollectionUtils.neitherNullNorEmpty(values)) {
				for (String value : values) {
					parseAliasNames(value, aliases);
				}
			}
		} else {
			for (PolicyActionParameter child : children) {
				parseAliasNames(child, aliases);
			}
		}
	}

	/**
	 * Adds the values of parameters whose template key directly names an alias.
	 */
	private void checkDirectAliases(PolicyActionParameter param, Set<String> aliases) {
		if (ALIAS_PARAMETERS_TEMPLATES.contains(param.getTemplateKey())) {
			List<String> values = param.getValues();
			if (CollectionUtils.neitherNullNorEmpty(values)) {
				aliases.addAll(values);
			}
		}
	}

	/**
	 * Collects ${...} alias references in the value, including child aliases.
	 * Unknown names that are not system or request/response variables fail
	 * unless the action is a mashup routing.
	 */
	private void parseAliasNames(String value, Set<String> aliases) {
		if (StringUtils.isEmpty(value)){
			return;
		}
		if (aliasManager == null) {
			aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
		}
		Matcher m = pattern.matcher(value);
		while (m.find()) {
			// For example, "${host}/v1/${sys:time}" yields "host" and then "sys:time".
			String aliasName = m.group(1);
			Alias alias = aliasManager.getAlias(aliasName);
			if (alias != null) {
				aliases.add(aliasName);
				// Each string from collectChildAliases is scanned again with the same pattern, so
				// only the ${...} forms inside it are picked up.
				if (alias.containsChildAliases()) {
					for (String childAlias : alias.collectChildAliases()) {
						parseAliasNames(childAlias, aliases);
					}
				}
			} else {
				// Names unknown to the manager are never added to the result; they are only
				// classified to decide whether to fail.
				boolean isSytemVariable = false;
				if (aliasName.startsWith("sys:") || aliasName.startsWith("dyn:")) {
					isSytemVariable = true;
				}
				if (!isSytemVariable) {
					// split always returns at least one element, so the prefix is the text before
					// the first dot: "request.header.x" gives "request", and "response[0].body"
					// gives "response[0]".
					String prefix = aliasName.split("\\.", 2)[0].trim();
					if ( prefix!= null && prefix.startsWith("response[")) {
						isSytemVariable = true;
					}
					if ("response".equals(prefix) || "request".equals(prefix)) {
						isSytemVariable = true;
					}
				}
				// Only an unknown name outside these variable forms fails, such as "foo.bar" with
				// prefix "foo", and it never fails for a mashupRouting action.
				if (!isSytemVariable && !isMashup) {
					throw new RuntimeException(LOG_RES.newMessage("0004.0079",
							new Object[] { aliasName }).getMessage());
				}
			}
		}
	}

}
