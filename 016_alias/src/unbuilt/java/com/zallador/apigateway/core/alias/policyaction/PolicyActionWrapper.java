/*
 * Wraps a PolicyAction so alias substitution can work on a private clone of its parameters, while
 * id, names, descriptions, template key, stage key, equality and hashing are delegated to the
 * wrapped action. getAliasNames walks the original parameters once and caches the result. It
 * collects the values of "esbAlias" and "xsltAlias" parameters directly, and resolves "${...}"
 * placeholders in leaf values through the alias manager, including child aliases. A placeholder
 * that resolves to no alias must look like a system, dynamic, request, response or jms variable;
 * otherwise a RuntimeException is thrown, unless the action is a mashup or custom policy.
 */
package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.alias.IAliasReplaceable;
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

public class PolicyActionWrapper extends PolicyAction implements IAliasReplaceable {

    private static final long serialVersionUID = -360561939271325134L;

    /**
     * The lazy group captures the text up to the first "}" after "${"; e.g. "${a}/${b}" yields
     * "a", then "b".
     */
    private static final String ALIASNAME_REGEX = "\\$\\{(.*?)\\}";

    /**
     * Values of parameters with these template keys are alias names themselves and carry no
     * placeholder syntax.
     */
    private final static Set<String> ALIAS_PARAMETERS_TEMPLATES = new HashSet<>();

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(PolicyActionWrapper.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);


    static {
        ALIAS_PARAMETERS_TEMPLATES.add("esbAlias");
        ALIAS_PARAMETERS_TEMPLATES.add("xsltAlias");
    }

    private final PolicyAction policyAction;

    /**
     * Built on the first getParameters call; substitutions change this copy and leave
     * policyAction's own parameters untouched.
     */
    private List<PolicyActionParameter> aliasParameters;

    private List<String> aliasNames;

    private final Pattern pattern = Pattern.compile(ALIASNAME_REGEX);

	/**
	 * Fetched as the "aliasManager" bean in the constructor and used to resolve placeholder names.
	 */
	private transient IAliasManager aliasManager;
	
	/**
	 * Set for mashupRouting, mashupAggregator and customPolicy actions; it suppresses the error
	 * for unresolved placeholders.
	 */
	private boolean isMashup = false;

    public static PolicyActionWrapper getInstance(PolicyAction policyAction){
        return new PolicyActionWrapper(policyAction);
    }

    public PolicyActionWrapper(PolicyAction policyAction){
        this.policyAction = policyAction;
        if(policyAction != null && ("mashupRouting".equals(policyAction.getTemplateKey())
        		|| "mashupAggregator".equals(policyAction.getTemplateKey())
        		|| "customPolicy".equals(policyAction.getTemplateKey())))
        	isMashup = true;
		aliasManager = (IAliasManager)ConfigProvider.getInstance().getBeanProvider().getBean("aliasManager");
    }

    public PolicyAction getPolicyAction(){
        return policyAction;
    }

    @Override
    public List<PolicyActionParameter> getParameters() {
        // The clone is made once, so later calls return the same substituted list.
        if (aliasParameters == null)
            aliasParameters = ConvertorHelper.clone(policyAction.getParameters());
        return aliasParameters;
    }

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
    public String getName(final Locale locale) {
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
    public List<String> getAliasNames(){
        // The names are read from the original parameters rather than the clone, so values that
        // were already substituted cannot hide them. A HashSet removes duplicates, which leaves
        // the order arbitrary.
        if (aliasNames == null){
            aliasNames = new ArrayList<>();
            Set<String> set = new HashSet<>();
            for(PolicyActionParameter param: policyAction.getParameters()){
                parseAliasNames(param, set);
            }
            aliasNames.addAll(set);
        }
        return aliasNames;
    }

    @Override
    public boolean isAliasPresent(){
        // Called to make sure the cached list is filled before it is read.
        getAliasNames();
        return !aliasNames.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        // The wrapper compares and hashes as the wrapped action does.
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

    private void parseAliasNames(PolicyActionParameter param, Set<String> aliases){
        //check if it has an alias template key
        checkDirectAliases(param, aliases);

        //check additional parameters
        List<PolicyActionParameter> children = param.getParameters();
        // Only leaf parameters have their values scanned for placeholders; a parameter with
        // children is descended into and its own values are not scanned.
        if(CollectionUtils.eitherNullOrEmpty(children)){
            List<String> values = param.getValues();
            if(CollectionUtils.neitherNullNorEmpty(values)){
                for (String  value : values){
                    parseAliasNames(value, aliases);
                }
            }
            return;
        }

        for(PolicyActionParameter child : children){
            parseAliasNames(child, aliases);
        }
    }

    private void checkDirectAliases(PolicyActionParameter param, Set<String> aliases){
        if(ALIAS_PARAMETERS_TEMPLATES.contains(param.getTemplateKey())){
            List<String> values = param.getValues();
            // These names are added as they are, without any lookup in the alias manager.
            if(CollectionUtils.neitherNullNorEmpty(values))
                aliases.addAll(values);
        }
    }

    private void parseAliasNames(String value, Set<String> aliases) {
    	
        if (StringUtils.isEmpty(value))
        	return;
        
        Matcher m = pattern.matcher(value);
        
        // Each placeholder in the value is handled in turn, and the first one that fails to
        // validate throws.
        while (m.find()) {
        	
            String aliasName = m.group(1);
            Alias alias = aliasManager.getAlias(aliasName);
            
            if(alias != null) {
            	// An alias that comes back under a different name than the one requested is
            	// rejected with the same localized error used for unknown names.
            	if (!aliasName.equals(alias.getName()))
                    throw new RuntimeException(LOG_RES.getLocalizedMessage("0004.0079", aliasName));
            	
            	aliases.add(aliasName);
            	
            	// Child alias strings go through the same placeholder parsing, so only "${...}"
            	// references inside them are collected, recursively.
            	if(alias.containsChildAliases()) {
            		for(String childAlias: alias.collectChildAliases()) {
            			parseAliasNames(childAlias, aliases);            			
            		}
            	}
            	
            } else {
            	/*
            	 * sys: or dyn: declare dynamic and system variables which do not have to be validated
            	 */
            	boolean isSytemVariable = false;
            	if(aliasName.startsWith("sys:") || aliasName.startsWith("dyn:"))
            		isSytemVariable = true;
            	
            	/*
            	 * the part of the alias name before the first . (period) is taken as prefix;
            	 * if the prefix starts with response[ or jms[, or is response, request or jms,
            	 * it will be considered as system variable
            	 */
            	if(!isSytemVariable) {
    	        	// Examples: "response[0].body" has the prefix "response[0]", which counts as a
    	        	// system variable, and "request.header" has the prefix "request"; "foo.bar"
    	        	// has the prefix "foo" and does not.
    	        	String prefix = aliasName.split("\\.", 2)[0].trim();
    	        	if(prefix != null && prefix.startsWith("response["))
    	        		isSytemVariable = true;
    	        	
					if (prefix != null && prefix.startsWith("jms["))
						isSytemVariable = true;
    	        	
    	        	if("response".equals(prefix) || "request".equals(prefix) || "jms".equals(prefix))
    	        		isSytemVariable = true;
            	}
            	
            	// An unresolved, non-system name is fatal except in mashup or custom policy
            	// actions, where it is simply not collected.
            	if (!isSytemVariable && !isMashup)
                    throw new RuntimeException(LOG_RES.getLocalizedMessage("0004.0079", aliasName));
            }
        }
    }
}
